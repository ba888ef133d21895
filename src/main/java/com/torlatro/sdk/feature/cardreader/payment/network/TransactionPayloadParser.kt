/*
 * Parses the minimal transaction response. A missing EMV_PROTOCOL_STATE throws IOException, while
 * an absent EMV_CONVERSATION_RESULT just leaves result null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class TransactionPayloadParser : Response.Parser<TransactionPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionPayload {
        try {
            val state = json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            // optional
            val result = json.getStringOrNull("EMV_CONVERSATION_RESULT")

            return TransactionPayload(
                state = state,
                result = result
            )
        } catch (e: JSONException) {
            // JSON read errors reach callers as IOException, the same type used for a missing
            // state.
            throw IOException("Syntax error", e)
        }
    }
}
