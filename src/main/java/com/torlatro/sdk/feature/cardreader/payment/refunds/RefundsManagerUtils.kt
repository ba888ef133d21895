/*
 * Holds shared refund constants and a lazily created "RefundsManager" logger, exposed as
 * Log.refundsManager; with JvmName, Java code sees these as RefundsManagerKt.
 */
@file:JvmName("RefundsManagerKt")

package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.util.Log

private const val MAX_FINISHED_REFUNDS = 1

private const val URL_SUN_READ_CARD_PAYMENT = "resources/payment/card"
private const val URL_SUN_CHECK_REFUNDABLE_CARD_PAYMENT = "$URL_SUN_READ_CARD_PAYMENT/refundable"

private val logger by lazy { Log.get("RefundsManager") }
internal val Log.Companion.refundsManager get() = logger
