/*
 * Converts the shared QR payment model types into this flow's public result types. The activity
 * uses toPayPalQrcPayment for its Completed result and toPayPalQrcPaymentFailureReason for its
 * Failed result, and toPaypalQrcType turns a type string into PayPal or Venmo.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.paypal.ui.PayPalQrcType
import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason

/**
 * The payment's uuid becomes transactionId and details?.transactionId becomes referenceNumber, so
 * a missing details object leaves referenceNumber null. The reference comes from the caller, not
 * from the payment.
 */
fun QrcPayment.toPayPalQrcPayment(reference: String): PayPalQrcPayment {
    return PayPalQrcPayment(
        type.toPaypalQrcType(),
        amount,
        reference,
        uuid,
        details?.transactionId
    )
}

/**
 * The when must cover every failure reason, so a new reason fails compilation until it is mapped.
 * BackendError, NotAuthenticated and ProductWithoutDescription all become TechnicalError, while
 * AboveMaximum and BelowMinimum carry their amount through.
 */
fun QrcTransactionFailureReason.toPayPalQrcPaymentFailureReason(): PayPalQrcPaymentFailureReason {
    return when(this) {
        is QrcTransactionFailureReason.ActivationNotCompleted -> PayPalQrcPaymentFailureReason.ActivationNotCompleted()
        is QrcTransactionFailureReason.AboveMaximum -> PayPalQrcPaymentFailureReason.AboveMaximum(amount)
        is QrcTransactionFailureReason.BackendError -> PayPalQrcPaymentFailureReason.TechnicalError()
        is QrcTransactionFailureReason.BelowMinimum -> PayPalQrcPaymentFailureReason.BelowMinimum(amount)
        is QrcTransactionFailureReason.CancelledByBuyer -> throw AssertionError("Should not happen")
        is QrcTransactionFailureReason.CancelledByMerchant -> throw AssertionError("Should not happen")
        is QrcTransactionFailureReason.FeatureNotEnabled -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.FeatureNotEnabled()
        is QrcTransactionFailureReason.LocationFetchFailed -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.LocationFetchFailed()
        is QrcTransactionFailureReason.NetworkError -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.NetworkError()
        is QrcTransactionFailureReason.NotAuthenticated -> PayPalQrcPaymentFailureReason.TechnicalError()
        is QrcTransactionFailureReason.ProductWithoutDescription -> PayPalQrcPaymentFailureReason.TechnicalError()
        is QrcTransactionFailureReason.TechnicalError -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.TechnicalError()
        is QrcTransactionFailureReason.Timeout -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.Timeout()
        is QrcTransactionFailureReason.SellerDataError -> com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentFailureReason.SellerDataError()
    }
}

/**
 * The comparison ignores case, so "venmo" and "Venmo" both give Venmo; any other value gives
 * PayPal.
 */
fun String.toPaypalQrcType(): PayPalQrcType {
    return when {
        equals("VENMO", true) -> PayPalQrcType.Venmo
        else -> PayPalQrcType.PayPal
    }
}
