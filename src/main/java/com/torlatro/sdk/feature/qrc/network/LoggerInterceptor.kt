/*
 * Logs each outgoing request and its response at debug level, including the bodies where they can
 * be read without disturbing the call. Request bodies are copied into a scratch buffer. Response
 * bodies are buffered through the source, so the caller still gets every byte. Errors while
 * logging are caught and logged, but an error from the call itself is logged and then rethrown.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.commons.util.Log

import java.nio.charset.StandardCharsets

import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.promisesBody

import okio.Buffer

internal class LoggerInterceptor(
    private val logger: Log
) : Interceptor {

    /**
     * True only when Content-Encoding is present and is neither identity nor gzip, compared
     * case-insensitively; a missing header counts as known.
     */
    private fun Headers.hasUnknownBodyEncoding(): Boolean {
        val encoding = this["Content-Encoding"]
        return encoding != null &&
            !encoding.equals("identity", true) &&
            !encoding.equals("gzip", true)
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        try {
            val body = request.body?.run {
                when {
                    request.headers.hasUnknownBodyEncoding() -> "Omitted (Unknown Encoding)"
                    // Duplex and one-shot bodies can't be written twice, so writing one here would
                    // use up what the real call has to send.
                    isDuplex() -> "Omitted (Duplex)"
                    isOneShot() -> "Omitted (One-Shot)"

                    else -> Buffer().apply {
                        writeTo(this)
                    }
                        .readString(StandardCharsets.UTF_8)
                }
            } ?: "Empty"

            logger.d("App -> Backend ${request.method} ${request.url} Body: $body")
        } catch (e: Exception) {
            logger.d("App -> Backend ${request.method} ${request.url}", e)
        }

        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            logger.d("App <- Backend ${request.method} ${request.url}", e)
            throw e
        }

        try {
            val body = response.body?.run {
                when {
                    !response.promisesBody() -> "Omitted (Promise)"
                    response.headers.hasUnknownBodyEncoding() -> "Omitted (Unknown Encoding)"

                    else -> source().run {
                        // Read before buffering: an unknown length of -1 is still logged as text,
                        // and only a declared length of 0 reaches the Omitted (Unknown) label.
                        val length = contentLength()

                        // Pulls the whole body into the source's buffer without consuming it, so
                        // the response returned below still holds every byte; the full body sits
                        // in memory.
                        request(Long.MAX_VALUE)
                        val buffer = this.buffer
                        val encoding = response.headers["Content-Encoding"]

                        when {
                            "gzip".equals(encoding, true) -> "Gzip (Length ${buffer.size} bytes)"

                            // The clone is read instead of the shared buffer, so the downstream
                            // reader still sees the complete body.
                            length != 0L -> buffer.clone()
                                .readString(StandardCharsets.UTF_8)

                            else -> "Omitted (Unknown)"
                        }
                    }
                }
            } ?: "Empty"

            logger.d("App <- Backend ${request.method} ${request.url} ${response.code} Body: $body")
        } catch (e: Exception) {
            logger.d("App <- Backend ${request.method} ${request.url} ${response.code}", e)
        }

        return response
    }
}
