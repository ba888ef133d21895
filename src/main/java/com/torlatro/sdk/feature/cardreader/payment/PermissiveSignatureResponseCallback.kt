/*
 * Handles the backend reply to a signature request for one transaction. On success it sends the
 * reader an Approved command whose payload is the base payload with the card payment UUID from the
 * reply. onResponse checks, in order, the HTTP status, a non-empty body, a parsed status of 200
 * and the presence of a payload, and the first check that fails sends a reason to failedCommand.
 * Transport failures and IOExceptions while processing both become NetworkError.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.network.toSignaturePayload
import com.torlatro.sdk.feature.cardreader.payment.network.updateCardPaymentUUID
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException
import java.util.UUID

internal class PermissiveSignatureResponseCallback(
    private val id: UUID,
    private val logger: Log,
    private val reader: Reader,
    private val responseParser: ResponseParser,
    private val translations: Translations,
    private val basePayload: TransactionApprovedPayload,
    private val failedCommand: (id: UUID, reason: TransactionFailureReason) -> Unit
) : NetworkClient.Callback {
    override fun onFailure(e: IOException) {
        logger.e("Request failed", e)

        failedCommand(id, TransactionFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            if (!response.isSuccessful()) {
                logger.d("App <- Backend http code: ${response.code}")

                // An HTTP-level failure is reported as BackendError with no error detail attached.
                failedCommand(id, TransactionFailureReason.BackendError(translations, null))
                return
            }

            val body = response.body()

            logger.d("App <- Backend $body")

            if (body.isNullOrEmpty()) {
                failedCommand(id, TransactionFailureReason.EmptyResponse(translations))
                return
            }

            val backendResponse = responseParser.parse(body)
            if (backendResponse.status != 200) {
                failedCommand(id, TransactionFailureReason.BackendError(translations, null))

                // Only 5xx statuses in the parsed body invalidate the URL, after the failure has
                // been reported. 4xx statuses keep it.
                if (backendResponse.status in 500..599) {
                    response.invalidateUrl()
                }
                return
            }

            if (!backendResponse.hasPayload) {
                failedCommand(id, TransactionFailureReason.EmptyPayload(translations))
                return
            }

            // Only cardPaymentUUID is taken from the reply. Every other approved field comes from
            // basePayload.
            val newReaderCommand = backendResponse.toSignaturePayload()
            reader.command(
                TransactionReaderCommands.Approved(
                    id = id,
                    payload = basePayload.updateCardPaymentUUID(newReaderCommand.cardPaymentUUID)
                )
            )
        } catch (e: IOException) {
            // This catch covers reading the body and parsing it.
            logger.e("Response processing failed", e)

            failedCommand(id, TransactionFailureReason.NetworkError(translations))
        }
    }
}
