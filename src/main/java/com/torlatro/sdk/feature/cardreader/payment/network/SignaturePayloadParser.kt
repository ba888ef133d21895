/*
 * Parses a signature response, requiring CARD_PAYMENT_UUID and reporting its absence or any JSON
 * error as IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

internal class SignaturePayloadParser : Response.Parser<SignaturePayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): SignaturePayload {
        try {
            return SignaturePayload(
                    json.optString("CARD_PAYMENT_UUID", null)
                            ?: throw IOException("CARD_PAYMENT_UUID field is missed or null")
            )

        } catch (e: JSONException) {
            // A JSON error is rethrown with the message Syntax error, and the original exception
            // is kept as the cause.
            throw IOException("Syntax error", e)
        }
    }
}
