/*
 * Parsed server reply with a status and payload flag; payload turns the JSON into a typed value
 * through any given Parser.
 */
package com.torlatro.sdk.commons.network

import org.json.JSONObject
import java.io.IOException

interface Response {
    val status: Int
    val hasPayload: Boolean

    @Throws(IOException::class)
    fun <T> payload(parser: Parser<T>): T

    interface Parser<T> {
        @Throws(IOException::class)
        fun parse(json: JSONObject): T
    }
}
