package com.torlatro.sdk.commons.network.service

import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads `{"RESPONSE_CODE": code, "PAYLOAD": {"key": ["value", ...], ...}}`; a single value under
 * a key is read as a one-element array.
 */
internal class ResponseParserImpl : ResponseParser {

    override fun parse(json: String): ServiceResponse {
        try {
            val root = JSONObject(json)
            val payload = root.optJSONObject("PAYLOAD")?.let { obj ->
                obj.keys().asSequence().associateWith { key ->
                    val array = obj.optJSONArray(key)
                    if (array != null) Array(array.length()) { array.getString(it) } else arrayOf(obj.getString(key))
                }
            }
            return ServiceResponse(root.optInt("RESPONSE_CODE", -1), payload)
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
