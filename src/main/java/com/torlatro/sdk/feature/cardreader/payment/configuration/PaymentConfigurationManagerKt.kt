/*
 * Holds shared constants for payment configuration: the cache version and lifetime, the endpoint,
 * the retry timing and the tipping and gratuity style strings, plus one logger.
 */
@file:JvmName("PaymentConfigurationManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.commons.util.Log

import java.util.concurrent.TimeUnit

/**
 * The logger is created on first use and then reused.
 */
internal val Log.Companion.paymentConfiguration: Log by lazy { Log.get("PaymentConfiguration") }

internal const val CACHE_VERSION = 2

/**
 * 12 hours converted to milliseconds is 43,200,000.
 */
internal val CACHE_TTL = TimeUnit.HOURS.toMillis(12)

private const val CONFIG_URL = "cardpayment/getconfig"

private const val REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry"

/**
 * Given in seconds, not milliseconds like CACHE_TTL.
 */
internal const val REQUEST_RETRY_INTERVAL_SEC = 10L

internal const val TIPPING_STYLE_CUSTOM_AMOUNT = "Custom"

internal const val TIPPING_STYLE_PREDEFINED = "Predefined"

internal const val GRATUITY_STYLE_PERCENTAGE = "PERCENTAGE"

internal const val GRATUITY_STYLE_EXTRA = "EXTRA_AMOUNT"

internal const val GRATUITY_STYLE_TOTAL = "TOTAL_AMOUNT"

private const val REFUND_TIPPING_FEATURE = "isRefundTippingEnabled"
