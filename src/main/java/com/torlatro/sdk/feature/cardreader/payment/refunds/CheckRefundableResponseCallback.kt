/*
 * Turns the refundable check for one card payment into exactly one callback call. A transport
 * failure gives NetworkError, and 401 or 403 gives NotAuthorized. Any other unsuccessful code, a
 * missing flag or an unreadable body gives TechnicalError. Otherwise the callback gets the payment
 * copied with its refunded flag set.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.network.KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.io.IOException

/**
 * Reads whether the card payment can still be refunded and hands the payment on with that
 * answer (a payment that cannot be refunded any more counts as refunded).
 */
internal class CheckRefundableResponseCallback(
    private val cardPaymentPayload: CardPaymentPayload,
    private val translations: Translations,
    private val callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>,
) : NetworkClient.Callback {

    override fun onFailure(e: IOException) {
        Log.refundsManager.e("Checking refundable failed", e)
        callback.onFailure(RetrieveCardPaymentFailureReason.NetworkError(translations))
    }

    override fun onResponse(response: NetworkClient.Response) {
        try {
            val json = response.body().toJsonObjectOrNull()
            // This is null when the body is not a JSON object or has no such flag.
            val refundable = json?.getBooleanOrNull(KEY_CARD_PAYMENT_INFO_IS_REFUNDABLE)
            when {
                // The status code is checked before the flag, so an auth failure is reported as
                // NotAuthorized even when the body has no flag.
                response.code == 401 || response.code == 403 ->
                    callback.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                // For example, a 500 response, or a 200 response without the flag, ends here.
                !response.isSuccessful() || refundable == null ->
                    callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
                else -> callback.onSuccess(cardPaymentPayload.refunded(!refundable))
            }
        } catch (e: IOException) {
            // This catches an IOException thrown while reading or parsing the body, so a bad body
            // still gets one callback answer.
            callback.onFailure(RetrieveCardPaymentFailureReason.TechnicalError(translations))
        }
    }
}
