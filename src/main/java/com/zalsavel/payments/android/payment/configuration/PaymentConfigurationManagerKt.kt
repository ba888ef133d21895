/*
 * Private constants shared by the configuration manager: request path, feature and gratuity style
 * keys, retry tag and interval, cache format version and lifetime, plus a lazily created logger.
 */
@file:JvmName("PaymentConfigurationManagerKt")

package com.zalsavel.payments.android.payment.configuration

import com.zalsavel.android.commons.util.Log
import java.util.concurrent.TimeUnit

private const val CONFIG_URL = "cardpayment/getconfig"

private const val TIPPING_FEATURE = "GRATUITY"
private const val REFUND_TIPPING_FEATURE = "isRefundTippingEnabled"
private const val TIPPING_PRESETS_BETA_FEATURE = "terminal-percentage-tipping-US-group"
private const val GRATUITY_STYLE_EXTRA = "EXTRA_AMOUNT"
private const val GRATUITY_STYLE_TOTAL = "TOTAL_AMOUNT"
private const val GRATUITY_STYLE_PERCENTAGE = "PERCENTAGE"

private const val REQUEST_RETRY_TAG = "PaymentConfigurationManager::Action::Retry"
/**
 * Delay in seconds before a failed configuration request is retried.
 */
private const val REQUEST_RETRY_INTERVAL_SEC = 10L

/**
 * Created on first access, so the logger exists only once something logs.
 */
internal val Log.Companion.PaymentConfiguration: Log by lazy { Log.create("PaymentConfiguration") }

private const val CACHE_VERSION = 2

/**
 * 12 hours in milliseconds: 12 × 3,600,000 = 43,200,000.
 */
internal val CACHE_TTL: Long = TimeUnit.HOURS.toMillis(12)
