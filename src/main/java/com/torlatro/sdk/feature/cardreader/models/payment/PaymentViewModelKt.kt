/*
 * Exposes one shared "PaymentViewModel" logger, created on first access, as an extension on Log's
 * companion.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.util.Log

private val paymentViewModelDelegate = kotlin.lazy { Log["PaymentViewModel"] }

internal val Log.Companion.paymentViewModel: Log by paymentViewModelDelegate
