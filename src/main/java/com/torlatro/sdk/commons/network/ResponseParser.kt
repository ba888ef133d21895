/*
 * Turns a raw JSON string into a Response; create returns a new ResponseParserImpl on each call.
 */
package com.torlatro.sdk.commons.network

import java.io.IOException

interface ResponseParser {

    @Throws(IOException::class)
    fun parse(json: String): Response

    companion object {
        fun create(): ResponseParser {
            return ResponseParserImpl()
        }
    }
}
