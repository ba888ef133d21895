/*
 * Declares the payment events sent to the herd reporter: a start, websocket failures, payment
 * failures and completion.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

internal interface HerdAnalyticsReporter {

    fun reportPaymentStat()
    fun reportWebSocketFailed(reason: String)
    fun reportPaymentFailed(reason: QrcTransactionFailureReason)
    fun reportPaymentCompleted()

    companion object
}
