/*
 * Sends HTTP requests with byte bodies through HttpURLConnection on the IO dispatcher, optionally
 * gzip-compressing the request and decoding a gzip response. The three JSON helpers turn their
 * input into bytes and delegate to send. Send builds headers, writes the body, then reads the
 * status, headers and content in that order, wrapping each IOException in HttpApiException. The
 * result is an HTTPResponse, which derives its mime type and charset from the Content-Type header
 * each time they are read.
 */
package com.landavik.digitax.core.api.digitax.backend

import com.landavik.digitax.core.misc.log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlin.random.Random
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DigitaxHTTPClient {
    suspend fun getJSON(
        url: URL,
        headers: Map<String, String>,
        jsonStr: String = "",
        useGzip: Boolean = true
    ): HTTPResponse {
        // Kotlin's toByteArray encodes as UTF-8 by default, which matches the charset that send
        // declares in Content-Type.
        val data = jsonStr.toByteArray()
        return send(url, "GET", headers, Charsets.UTF_8, "application/json", data, useGzip)
    }

    suspend fun postJSON(
        url: URL,
        headers: Map<String, String>,
        jsonStr: String = "",
        useGzip: Boolean = true
    ): HTTPResponse {
        val data = jsonStr.toByteArray()
        return send(url, "POST", headers, Charsets.UTF_8, "application/json", data, useGzip)
    }

    suspend fun postJSONData(
        url: URL,
        headers: Map<String, String>,
        jsonData: ByteArray,
        useGzip: Boolean = true
    ): HTTPResponse {
        return send(url, "POST", headers, Charsets.UTF_8, "application/json", jsonData, useGzip)
    }

    /**
     * Runs the blocking connection work on Dispatchers.IO, so callers may suspend from any
     * dispatcher.
     */
    suspend fun send(
        url: URL,
        method: String,
        additionalHeaders: Map<String, String>,
        charset: Charset,
        mimeType: String,
        data: ByteArray,
        useGzip: Boolean = true
    ): HTTPResponse = withContext(Dispatchers.IO) {
        val randomId: Int = newRequestId()
        val logTagRequest: String = "HttpRequest[$randomId]"
        val logTagResponse: String = "HttpResponse[$randomId]"

        // Empty data is never compressed, so Content-Length stays 0, while the gzip headers below
        // are still added whenever useGzip is true.
        val body: ByteArray = if (useGzip && data.isNotEmpty()) gzip(data) else data
        val headers: MutableMap<String, String> = mutableMapOf(
            "Content-Type" to "$mimeType; charset=${charset.displayName().lowercase(Locale.US)}",
            "Content-Length" to body.size.toString(),
        ).apply {
            if (useGzip) {
                put("Accept-Encoding", "gzip")
                put("Content-Encoding", "gzip")
            }
        }
        // The caller's headers go in last, so an entry with exactly the same key replaces the
        // computed Content-Type, Content-Length or encoding value.
        headers.putAll(additionalHeaders)

        log.infoLocal(TAG) { "$logTagRequest.$method - $url" }
        log.debugLocal(TAG) { "$logTagRequest.headers = ${headers.entries.joinToString(", ") { (k, v) -> "$k: $v" }}" }
        // Logs the uncompressed input decoded as UTF-8, whatever charset was passed.
        log.debugLocal(TAG) { "$logTagRequest.data = ${String(data, Charsets.UTF_8)}" }

        val connection: HttpURLConnection = try {
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                readTimeout = 5000
                connectTimeout = 5000
                useCaches = false
                instanceFollowRedirects = true

                headers.forEach { (k, v) -> setRequestProperty(k, v) }

                // The body is written only for non-empty data; writing makes the connection, so a
                // failure there falls into the open-connection catch below.
                if (data.isNotEmpty()) {
                    doOutput = true
                    outputStream.use { output ->
                        output.buffered().use { stream ->
                            stream.write(body)
                            stream.flush()
                        }
                    }
                }
            }
        } catch (e: IOException) {
            log.errorLocal(TAG, e) { "$logTagRequest.$method - $url" }
            throw HttpApiException("$logTagRequest.$method: Failed to open connection to $url", e)
        }

        val status: Int = try {
            // Blocks until the status line arrives, bounded by the 5000 ms connect and read
            // timeouts set above.
            connection.responseCode
        } catch (e: IOException) {
            log.errorLocal(TAG, e) { "$logTagRequest.$method - $url" }
            throw HttpApiException("$logTagRequest.$method: Failed to get response from $url", e)
        }
        log.infoLocal(TAG) { "$logTagResponse.$method: code: $status ${connection.responseMessage} - $url" }

        val responseHeaders: Map<String, List<String>> = try {
            connection.headerFields
        } catch (e: IOException) {
            log.errorLocal(TAG, e) { "$logTagRequest.$method - $url" }
            throw HttpApiException("$logTagRequest.$method: Failed to get response header from $url", e)
        }
        log.debugLocal(TAG) { "$logTagResponse.headers = ${responseHeaders.entries.joinToString(", ") { (k, v) -> "$k: $v" }}" }
        val responseData: List<Byte> = try {
            // Statuses of 400 and above read from errorStream, which can be null when there is no
            // body; an empty stream then gives empty content instead of an exception.
            val inputStream: InputStream = if (status < 400) connection.inputStream else connection.errorStream ?: ByteArrayInputStream(ByteArray(0))
            inputStream.use { stream ->
                if (connection.contentEncoding != "gzip") {
                    readContent(stream)
                } else {
                    GZIPInputStream(stream).use { readContent(it) }
                }
            }
        } catch (e: IOException) {
            log.errorLocal(TAG, e) { "$logTagRequest.$method - $url" }
            throw HttpApiException("$logTagRequest.$method: Failed to read content from $url", e)
        }
        log.debugLocal(TAG) { "$logTagResponse.data = ${String(responseData.toByteArray(), Charsets.UTF_8)}" }

        connection.disconnect()
        return@withContext HTTPResponse(status, responseData.toByteArray(), responseHeaders)
    }

    private fun newRequestId(): Int {
        // rem keeps the sign of the dividend and abs removes it, so ids fall in 0..999; for
        // example, -123456 rem 1000 is -456, which becomes 456. Seeding with the current
        // millisecond gives the same id to requests started in the same millisecond.
        return abs(Random(System.currentTimeMillis()).nextInt().rem(1000))
    }

    private fun gzip(input: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        // Closing the gzip stream through use writes the trailer before the buffer is read, so the
        // output is a complete gzip member.
        GZIPOutputStream(output).use { it.write(input) }
        return output.toByteArray()
    }

    private fun readContent(input: InputStream): MutableList<Byte> {
        val content: MutableList<Byte> = mutableListOf()
        var bytesRead: Int
        val buffer = ByteArray(READ_BUFFER_SIZE)
        do {
            // read returns -1 only at end of stream; a zero-length read keeps the loop going
            // without adding bytes.
            bytesRead = input.read(buffer)
            if (bytesRead > 0) content.addAll(buffer.take(bytesRead))
        } while (bytesRead >= 0)
        return content
    }

    class HTTPResponse(
        val code: Int,
        val content: ByteArray,
        val headers: Map<String, List<String>>
    ) {
        /**
         * Looks up the exact key "Content-Type"; a missing header yields an empty string, which
         * makes mimeType empty and charset null.
         */
        val contentType: String
            get() = headers["Content-Type"]?.firstOrNull().orEmpty()
        val contentString: String
            get() = String(content, charset ?: Charsets.UTF_8)
        val mimeType: String
            get() = contentType.split(";").firstOrNull().orEmpty().trim()
        val charset: Charset?
            get() {
                // Takes the last charset parameter; "text/html; charset=ISO-8859-1" splits into
                // "text/html" and " charset=ISO-8859-1", and the second one matches after
                // trimStart.
                val charsetHeader = contentType
                    .split(";")
                    .findLast { it.trimStart().startsWith("charset=") }
                    ?: return null
                // The value after "=" is used untrimmed; when nothing follows the first "=", null
                // is returned.
                val charsetName =
                    charsetHeader
                        .split("=")
                        .getOrNull(1)
                        ?: return null
                // An unknown charset name gives null, and contentString then decodes the bytes as
                // UTF-8.
                return try {
                    Charset.forName(charsetName)
                } catch (e: UnsupportedCharsetException) {
                    null
                }
            }
    }

    companion object {
        private const val TAG = "DigitaxHTTPClient"
        private const val READ_BUFFER_SIZE = 8 * 1024
    }
}
