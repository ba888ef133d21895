/*
 * Builds JSON POST, query GET and multipart upload requests on a service's base URL. Each request
 * goes through send, which adds the extra headers and the scope tag, then enqueues it on OkHttp.
 * The base URL is looked up per request through ServiceUrl, so invalidateUrl switches later
 * requests to another base. Responses reach the callback with the body already read into a string.
 */
package com.torlatro.sdk.core.network

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.ServiceUrl
import java.io.File
import java.io.IOException
import java.util.UUID
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests against one backend service. Every request carries its [Scope] as a tag, so that the
 * auth interceptor can sign it with a token of that scope.
 */
internal class NetworkClientImpl(
    private val client: OkHttpClient,
    private val serviceUrl: ServiceUrl,
    private val scope: Scope,
    private val headers: List<Pair<String, String>>,
    sessionId: String?,
) : NetworkClient {

    /**
     * Fixed for the life of this client; a random UUID is used when none is given.
     */
    override val localClientSessionId: String = sessionId ?: UUID.randomUUID().toString()

    override fun request(path: String, json: String, callback: NetworkClient.Callback) {
        send(callback) {
            Request.Builder()
                .url(serviceUrl.url(path))
                .post(json.toRequestBody(JSON))
        }
    }

    override fun request(path: String, params: Map<String, String>, callback: NetworkClient.Callback) {
        send(callback) {
            // addQueryParameter encodes each key and value. A malformed base throws
            // IllegalArgumentException, which send reports as an IOException.
            val url = serviceUrl.url(path).toHttpUrl().newBuilder().apply {
                params.forEach { (key, value) -> addQueryParameter(key, value) }
            }.build()
            Request.Builder().url(url).get()
        }
    }

    override fun upload(
        path: String,
        name: String,
        file: File,
        contentType: String,
        fileName: String,
        callback: NetworkClient.Callback,
    ) {
        send(callback) {
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(name, fileName, file.asRequestBody(contentType.toMediaType()))
                .build()
            Request.Builder().url(serviceUrl.url(path)).post(body)
        }
    }

    /**
     * Reads the cookies the client's cookie jar holds for the resolved URL, without sending
     * anything.
     */
    override fun getCookiesForRequest(path: String): List<Cookie> =
        client.cookieJar.loadForRequest(serviceUrl.url(path).toHttpUrl())

    /**
     * The builder runs inside the try, so a failed URL lookup or a malformed URL reaches
     * callback.onFailure instead of throwing to the caller.
     */
    private fun send(callback: NetworkClient.Callback, builder: () -> Request.Builder) {
        val request = try {
            builder().apply {
                // header() replaces any header of the same name the builder already set.
                headers.forEach { (key, value) -> header(key, value) }
                // The interceptor looks the scope up by the Scope class key, so the tag must use
                // that key.
                tag(Scope::class.java, scope)
            }.build()
        } catch (e: IOException) {
            callback.onFailure(e)
            return
        } catch (e: IllegalArgumentException) {
            callback.onFailure(IOException(e))
            return
        }
        // Asynchronous; both callbacks run on an OkHttp dispatcher thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                callback.onFailure(e)
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                val code = response.code
                // The body is read in full and the response closed before the callback. A read
                // error becomes onFailure even though a code was received.
                val text = try {
                    response.use { it.body?.string() }
                } catch (e: IOException) {
                    callback.onFailure(e)
                    return
                }
                callback.onResponse(object : NetworkClient.Response {
                    override val code: Int = code

                    // Any 2xx counts as success: a 204 gives body() its text, while a 404 gives
                    // body() null and errorBody() the text.
                    override fun isSuccessful(): Boolean = code in 200..299

                    override fun body(): String? = if (isSuccessful()) text else null

                    override fun errorBody(): String? = if (isSuccessful()) null else text

                    // Moves only this client's ServiceUrl on to the next base URL, for later
                    // requests.
                    override fun invalidateUrl() = serviceUrl.invalidate()
                })
            }
        })
    }

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
