/*
 * Turns the network reply to a card payment lookup into either a failure reported to callback or a
 * hand-off to next. Status codes are checked first, then the response must be successful with a
 * non-empty body, then the body is parsed and checked for a payload. When a payment is found, this
 * class does not call callback itself: next receives the payment together with callback and
 * decides what to report.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

/**
 * Reads the answer to "find the card payment with this reference": a payment found goes on to
 * [next]; 401/403 is NotAuthorized, 404 or an empty list NotFound, a failed call NetworkError,
 * anything else TechnicalError.
 */
internal class RetrieveCardPaymentResponseCallback(
    private val referenceId: String,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
    private val parser: Response.Parser<CardPaymentPayload>,
    private val next: (CardPaymentPayload, RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) -> Unit,
) : NetworkClient.Callback {

    /**
     * The exception is logged with the reference, but the caller only gets a NetworkError reason.
     */
    override fun onFailure(e: IOException) {
        Log.refundsManager.e("Retrieving card payment $referenceId failed", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            // Codes are checked before isSuccessful, so 401, 403 and 404 are reported by their own
            // kind rather than as TechnicalError.
            when (response.code) {
                401, 403 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                404 -> callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
                else -> {
                    val body = response.body()
                    // Any other non-success code, for example 500, or a success with a null or
                    // empty body, ends as TechnicalError.
                    if (!response.isSuccessful() || body.isNullOrEmpty()) {
                        callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
                        return
                    }
                    val generic = ResponseParser.create().parse(body)
                    // A readable reply with no payload means no payment matched the reference, the
                    // same outcome as a 404.
                    if (!generic.hasPayload) {
                        callback.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
                        return
                    }
                    // An IOException from parsing the body or the payment lands in the catch
                    // below.
                    next(generic.payload(parser), callback)
                }
            }
        } catch (e: IOException) {
            Log.refundsManager.e("Card payment $referenceId unreadable", e)
            callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
        }
    }
}
