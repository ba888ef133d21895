/*
 * Turns each transaction state change into calls on two reporters, the transaction reporter and
 * the herd reporter. map receives the old state, the new state and the action that caused the
 * change. Each rule tests both states, so a rule fires when a kind of state is entered, not while
 * it persists. The rules are independent ifs, so one change can fire several of them. The class
 * keeps no state of its own.
 */
package com.torlatro.sdk.feature.qrc.analytics

import com.torlatro.sdk.feature.qrc.network.QrcSocket
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionInternal

internal class TransactionAnalyticsAdapterImpl(
    private val reporter: TransactionAnalyticsReporter,
    private val herd: HerdAnalyticsReporter
) : TransactionAnalyticsAdapter {

    @Suppress("ComplexMethod", "LongMethod")
    override fun map(
        old: QrcTransactionInternal.State,
        new: QrcTransactionInternal.State,
        action: QrcTransactionInternal.Action
    ) {
        // Leaving Initial counts as the start of the transaction. For example, going from Initial
        // straight to Failed reports the start first and then runs the failure block below.
        if (old is QrcTransactionInternal.State.Initial && new !is QrcTransactionInternal.State.Initial) {
            reporter.reportInitTransaction()
            herd.reportPaymentStat()
        }

        // Only entering Scanned reports a scan, so a Scanned to Scanned update is not counted
        // twice.
        if (old !is QrcTransactionInternal.State.HasSocket.Scanned && new is QrcTransactionInternal.State.HasSocket.Scanned) {
            reporter.reportQrCodeScanned()
        }

        if (old !is QrcTransactionInternal.State.HasSocket.Processed && new is QrcTransactionInternal.State.HasSocket.Processed) {
            reporter.reportPaymentConfirmed()
        }

        if (old is QrcTransactionInternal.State.HasSocket && new is QrcTransactionInternal.State.FetchingResult) {
            reporter.reportWebSocketCompleted()
        }

        // Here new is smart-cast to Completed, which exposes the payment type.
        if (old !is QrcTransactionInternal.State.Completed && new is QrcTransactionInternal.State.Completed) {
            reporter.reportFetchPaymentInfoSucceed(new.payment.type)
            herd.reportPaymentCompleted()
        }

        if (old !is QrcTransactionInternal.State.Failed && new is QrcTransactionInternal.State.Failed) {
            // This flag is set only when a websocket error event is forwarded to herd, so that
            // herd does not also receive a payment failure for it.
            var reported = false
            when {
                // These six reasons are reported by kind, whatever the old state was. Any other
                // reason falls to the else branch, which decides from the old state and the
                // action.
                new.reason is QrcTransactionFailureReason.Timeout -> {
                    reporter.reportWebSocketTimeout()
                }
                new.reason is QrcTransactionFailureReason.CancelledByBuyer -> {
                    reporter.reportCancelledByBuyer()
                }
                new.reason is QrcTransactionFailureReason.CancelledByMerchant -> {
                    reporter.reportCancelledByMerchant()
                }
                new.reason is QrcTransactionFailureReason.LocationFetchFailed -> {
                    reporter.reportNoLocationAvailable()
                }
                new.reason is QrcTransactionFailureReason.BelowMinimum -> {
                    reporter.reportBelowMinimum()
                }
                new.reason is QrcTransactionFailureReason.AboveMaximum -> {
                    reporter.reportAboveMaximum()
                }
                else -> {
                    if (old is QrcTransactionInternal.State.HasSocket) {
                        if (action is QrcTransactionInternal.Action.SocketStateChanged.Event &&
                            action.event is QrcSocket.EventIn.Error) {
                            reported = true
                            herd.reportWebSocketFailed(action.event.message)
                            reporter.reportWebSocketError(action.event.message)
                        }
                        // A socket close reports a websocket error with no message and leaves the
                        // flag false, so herd can still get a payment failure.
                        if (action is QrcTransactionInternal.Action.SocketStateChanged.Closed) {
                            reporter.reportWebSocketError()
                        }
                    }
                    if (old is QrcTransactionInternal.State.FetchingResult) {
                        reporter.reportFetchPaymentInfoFailed(new.reason)
                    }
                    if (old is QrcTransactionInternal.State.FetchingUrl) {
                        reporter.reportInitTransactionFailed(new.reason)
                    }
                }
            }
            // Herd hears of a payment failure only after a scan (Scanned, Processed or
            // FetchingResult) and only when it was not already told of a websocket error. For
            // example, Processed failing with Timeout reports the timeout, then sends herd a
            // payment failure with Timeout.
            if (!reported && old.isPostScan()) {
                herd.reportPaymentFailed(new.reason)
            }
        }
    }
}
