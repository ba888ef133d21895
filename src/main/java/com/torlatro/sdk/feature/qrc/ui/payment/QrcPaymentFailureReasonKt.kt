/*
 * Translates internal transaction failure reasons into the PayPalQrcPaymentFailureReason values
 * reported to the caller. The when covers every subtype with no else branch, so adding a
 * QrcTransactionFailureReason subtype requires a new branch here. Several internal causes, such as
 * NotAuthenticated and BackendError, collapse onto TechnicalError, while BelowMinimum and
 * AboveMaximum carry their amount across.
 */
@file:JvmName("QrcPaymentFailureReasonKt")

package com.torlatro.sdk.feature.qrc.ui.payment

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

/**
 * Callers must handle both cancellation reasons before calling this, as the container's
 * onCreateResultFailed does, because either one throws an AssertionError here.
 */
internal fun QrcTransactionFailureReason.toPayPalQrcPaymentFailureReason(): PayPalQrcPaymentFailureReason {
    return when (this) {
        is QrcTransactionFailureReason.ActivationNotCompleted -> PayPalQrcPaymentFailureReason.ActivationNotCompleted
        is QrcTransactionFailureReason.LocationFetchFailed -> PayPalQrcPaymentFailureReason.LocationFetchFailed
        is QrcTransactionFailureReason.CancelledByBuyer -> throw AssertionError("Should not happen")
        is QrcTransactionFailureReason.CancelledByMerchant -> throw AssertionError("Should not happen")
        is QrcTransactionFailureReason.NetworkError -> PayPalQrcPaymentFailureReason.NetworkError
        is QrcTransactionFailureReason.NotAuthenticated -> PayPalQrcPaymentFailureReason.TechnicalError
        is QrcTransactionFailureReason.BackendError -> PayPalQrcPaymentFailureReason.TechnicalError
        is QrcTransactionFailureReason.ProductWithoutDescription -> PayPalQrcPaymentFailureReason.TechnicalError
        is QrcTransactionFailureReason.TechnicalError -> PayPalQrcPaymentFailureReason.TechnicalError
        is QrcTransactionFailureReason.BelowMinimum -> PayPalQrcPaymentFailureReason.BelowMinimum(amount)
        is QrcTransactionFailureReason.AboveMaximum -> PayPalQrcPaymentFailureReason.AboveMaximum(amount)
        is QrcTransactionFailureReason.Timeout -> PayPalQrcPaymentFailureReason.Timeout
        is QrcTransactionFailureReason.FeatureNotEnabled -> PayPalQrcPaymentFailureReason.FeatureNotEnabled
        is QrcTransactionFailureReason.SellerDataError -> PayPalQrcPaymentFailureReason.SellerDataError
    }
}
