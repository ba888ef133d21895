package com.torlatro.sdk.commons.network

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the backend's envelope: `{"RESPONSE_CODE": status, "PAYLOAD": {...}}`.
 */
internal class ResponseParserImpl : ResponseParser {

    override fun parse(json: String): Response {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
        val status = root.optInt(KEY_RESPONSE_CODE, -1)
        val payload = root.optJSONObject(KEY_PAYLOAD)
        return object : Response {
            override val status: Int = status
            override val hasPayload: Boolean = payload != null

            override fun <T> payload(parser: Response.Parser<T>): T =
                parser.parse(payload ?: throw IOException("Response has no payload"))

            override fun toString(): String = "Response[$status, payload=${payload != null}]"
        }
    }

    private companion object {
        const val KEY_RESPONSE_CODE = "RESPONSE_CODE"
        const val KEY_PAYLOAD = "PAYLOAD"
    }
}
