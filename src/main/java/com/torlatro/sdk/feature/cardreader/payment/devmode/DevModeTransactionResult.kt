/*
 * Produces devMode transaction outcomes: two failure reasons carrying DevModeTranslations, and an
 * approved result built from a TransactionApprovedPayload with fixed card data. The success path
 * adds any gratuity to the charged amount and records the caller's reference and gratuity in a
 * JSON object that TransactionReference.fromJSON reads. The finished payload then goes through
 * toResult to become a Transaction.ResultPayload.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context

import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.feature.cardreader.payment.toResult

import org.json.JSONObject

/**
 * Provides devMode mocks of transaction results and failure reasons
 */
class DevModeTransactionResult {

    fun mockTransactionFailureReasonCancelledByCustomer(context: Context) = TransactionFailureReason
    .CanceledByUser(
        DevModeTranslations(context)
    )

    fun mockTransactionFailureReasonReaderDisconnected(context: Context) = TransactionFailureReason
    .ReaderDisconnected(
        DevModeTranslations(context)
    )

    /**
     * Only the amount and the reference depend on the arguments; every other field is constant.
     */
    fun mockSuccessTransactionResult(reference: String, amount: Long, gratuityAmount: Long? = null): Transaction
    .ResultPayload {
        // Gratuity adds to the base amount: amount 1000 with gratuityAmount 150 gives 1150, and a
        // null gratuity leaves 1000.
        val finalAmount = if (gratuityAmount == null) {
            amount
        } else {
            amount + gratuityAmount
        }

        val updateTransactionReference = JSONObject().apply {
            putOpt("apiReference", reference)
            // The gratuityAmount key is written only when a gratuity is given, so without one the
            // reference JSON holds apiReference alone.
            if (gratuityAmount != null) {
                putOpt("gratuityAmount", gratuityAmount)
            }
        }

        // The payload's own gratuityAmount is null, so the gratuity reaches the result only
        // through the summed amount and the reference JSON.
        return TransactionApprovedPayload(
            state = "state",
            result = "result",
            amount = finalAmount,
            signatureRequired = true,
            applicationIdentifier = "A0000000031010",
            cardHash = "01086BED527FDA321CC8718F44839CD909378B4C",
            referenceNumber = "G5363OXS4K",
            cardType = "VISA",
            tsi = null,
            cardPaymentEntryMode = "CONTACTLESS_EMV",
            cardholderVerificationMethod = "None",
            tvr = "0000000000",
            cardIssuingBank = null,
            maskedPan = "************0119",
            applicationName = "Visa Credit",
            authorizationCode = "123456",
            cardPaymentUUID = "bdcf72bc-6037-11ed-a055-e2294a8ade3d",
            installmentAmount = 0L,
            nrOfInstallments = 0,
            mxFiid = null,
            mxCardType = null,
            gratuityAmount = null,
            reference = TransactionReference.fromJSON(
                updateTransactionReference
            )
        ).toResult()
    }
}
