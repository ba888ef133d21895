/*
 * Provides a logger tagged "PaymentRefundsViewModel", created lazily and exposed as an extension
 * property on the Log companion.
 */
@file:JvmName("PaymentRefundsViewModelKt")

package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.util.Log

private val paymentRefundsViewModelDelegate = lazy { Log.get("PaymentRefundsViewModel") }

/**
 * Logger for the [PaymentRefundsViewModel].
 */
val Log.Companion.PaymentRefundsViewModel by paymentRefundsViewModelDelegate
