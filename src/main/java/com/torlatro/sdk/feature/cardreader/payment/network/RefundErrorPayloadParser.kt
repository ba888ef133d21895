/*
 * Parses a refund error response into a RefundErrorPayload holding the RESULT string, and fails
 * with IOException when RESULT is absent.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundErrorPayload

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class RefundErrorPayloadParser() : Response.Parser<RefundErrorPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject) = try {
        RefundErrorPayload(
            result = json.getStringOrNull("RESULT") ?: throw IOException("RESULT field is " +
                    "missed or null"),
        )
    } catch (e: JSONException) {
        // Any JSONException is wrapped in IOException to keep the declared failure type.
        throw IOException(e)
    }
}
