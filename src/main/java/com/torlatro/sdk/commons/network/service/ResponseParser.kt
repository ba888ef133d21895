/*
 * Defines parsing of a JSON string into a ServiceResponse; create() returns ResponseParserImpl,
 * and parse may throw IOException.
 */
package com.torlatro.sdk.commons.network.service

import java.io.IOException

internal interface ResponseParser {

    @Throws(IOException::class)
    fun parse(json: String): ServiceResponse

    companion object {

        fun create(): ResponseParser = ResponseParserImpl()
    }
}
