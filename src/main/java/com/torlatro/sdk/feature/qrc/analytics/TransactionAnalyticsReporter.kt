/*
 * Declares the calls a QR payment flow makes to record each outcome, from starting the transaction
 * through socket events, cancellations and amount limits; it holds no state.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

/**
 * Reports the steps of one QR code payment: the screens, the QR code, the socket and the result.
 */
internal interface TransactionAnalyticsReporter {

    fun reportInitTransaction()
    fun reportInitTransactionFailed(reason: QrcTransactionFailureReason)
    fun reportQrCodeGenerated()
    fun reportQrCodeGenerationFailed()
    fun reportQrCodeScanned()
    fun reportPaymentConfirmed()
    fun reportWebSocketCompleted()
    fun reportWebSocketTimeout()
    /**
     * The message defaults to null, so a socket error can be reported without detail.
     */
    fun reportWebSocketError(message: String? = null)
    fun reportCancelledByBuyer()
    fun reportCancelledByMerchant()
    fun reportNoLocationAvailable()
    fun reportBelowMinimum()
    fun reportAboveMaximum()
    /**
     * The type is nullable, so a successful fetch is reported even with no type known.
     */
    fun reportFetchPaymentInfoSucceed(type: String?)
    fun reportFetchPaymentInfoFailed(reason: QrcTransactionFailureReason)
    fun reportInfoScreenOpen()
    fun reportInfoScreenClosed()

    companion object
}
