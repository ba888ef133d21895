/*
 * Declares the transport the SDK talks through. A request sends a JSON string, form parameters or
 * a file upload to a path, then reports through Callback with either a Response or an IOException.
 * Response exposes the status, body and error body, and invalidateUrl lets a caller drop the
 * address behind a call.
 */
package com.torlatro.sdk.commons.network

import okhttp3.Cookie
import java.io.File
import java.io.IOException

interface NetworkClient {

    val localClientSessionId: String

    fun request(path: String, json: String, callback: Callback)
    fun request(path: String, params: Map<String, String>, callback: Callback)
    fun upload(
        path: String,
        name: String,
        file: File,
        contentType: String,
        fileName: String = file.name,
        callback: Callback
    )

    interface Callback {
        fun onResponse(response: Response)

        @Throws(IOException::class)
        fun onFailure(e: IOException)
    }

    interface Response {
        @get:Throws(IOException::class)
        val code: Int
        fun isSuccessful(): Boolean

        @Throws(IOException::class)
        fun body(): String?

        @Throws(IOException::class)
        fun errorBody(): String?
        fun invalidateUrl()
    }

    interface CookieJar

    fun getCookiesForRequest(path: String): List<Cookie>
}
