package com.torlatro.sdk.feature.qrc.transaction

/**
 * Why a QR code transaction ended without a payment.
 */
sealed class QrcTransactionFailureReason(private val name: String) {
    object ActivationNotCompleted : QrcTransactionFailureReason("ActivationNotCompleted")
    object BackendError : QrcTransactionFailureReason("BackendError")
    object CancelledByBuyer : QrcTransactionFailureReason("CancelledByBuyer")
    object CancelledByMerchant : QrcTransactionFailureReason("CancelledByMerchant")
    object FeatureNotEnabled : QrcTransactionFailureReason("FeatureNotEnabled")
    object LocationFetchFailed : QrcTransactionFailureReason("LocationFetchFailed")
    object NetworkError : QrcTransactionFailureReason("NetworkError")
    object NotAuthenticated : QrcTransactionFailureReason("NotAuthenticated")
    object ProductWithoutDescription : QrcTransactionFailureReason("ProductWithoutDescription")
    object SellerDataError : QrcTransactionFailureReason("SellerDataError")
    object TechnicalError : QrcTransactionFailureReason("TechnicalError")
    object Timeout : QrcTransactionFailureReason("Timeout")

    /**
     * The amount is the limit the payment fell below.
     */
    class BelowMinimum(val amount: Long) : QrcTransactionFailureReason("BelowMinimum")

    /**
     * The amount is the limit the payment went above.
     */
    class AboveMaximum(val amount: Long) : QrcTransactionFailureReason("AboveMaximum")

    override fun toString(): String = name
}
