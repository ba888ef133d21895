/*
 * Maps transaction failure reasons to payment results and checks the kind of each failure reason.
 * A helper fails the test, naming the reason and the result, whenever the result is not Failed.
 * Cancellation is the one case expected to give Canceled instead.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import java.util.Currency
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * How the reasons a transaction fails for reach the caller as [CardFailureReason]s (the codes
 * the app reports are read from these).
 */
class FailureReasonMappingTest {

    private fun failure(reason: TransactionFailureReason): CardFailureReason {
        // The channel name passed is "Bluetooth"; the cancellation case passes null instead.
        val result = reason.toPaymentResult("Bluetooth")
        assertTrue("$reason gives $result", result is CardPaymentResult.Failed)
        return (result as CardPaymentResult.Failed).reason
    }

    @Test
    fun amountLimitsAreReportedAsSuch() {
        val sek = Currency.getInstance("SEK")
        assertTrue(failure(TransactionFailureReason.AboveMaximum("t", "d", 50000L, sek)) is CardFailureReason.AboveMaximum)
        assertTrue(failure(TransactionFailureReason.BelowMinimum("t", "d", 100L, sek)) is CardFailureReason.BelowMinimum)
    }

    @Test
    fun networkAuthAndArgumentFailuresKeepTheirKind() {
        assertTrue(failure(TransactionFailureReason.NetworkError("t", "d")) is CardFailureReason.NetworkError)
        assertTrue(failure(TransactionFailureReason.AuthRequired("t", "d")) is CardFailureReason.NotAuthorized)
        assertTrue(failure(TransactionFailureReason.InvalidArguments("t", "d")) is CardFailureReason.IllegalArguments)
    }

    @Test
    fun aBackendDeclineIsATechnicalErrorWithThePaymentsId() {
        val reason = failure(TransactionFailureReason.BackendError("t", "d", "DECLINED", "uid-7"))
        // The payment's id, the last argument, is carried over into the technical error.
        assertEquals("uid-7", (reason as CardFailureReason.TechnicalError).transactionId)
    }

    @Test
    fun cancellationsAreNotFailures() {
        val result = TransactionFailureReason.CanceledByUser("t", "d").toPaymentResult(null)
        assertTrue(result is CardPaymentResult.Canceled)
    }
}
