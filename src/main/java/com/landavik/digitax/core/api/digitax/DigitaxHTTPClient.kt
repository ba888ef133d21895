/*
 * Sends a byte body over HttpURLConnection inside a coroutine context and returns the status code,
 * body bytes and response headers. getJSON and postJSON encode a string as UTF-8 and delegate to
 * send. send optionally gzips the body, sets headers, writes the body, reads the success or error
 * stream (gunzipping when the server reports gzip) and wraps the result in HTTPResponse.
 * HTTPResponse derives the content type, MIME type and charset from the Content-Type header on
 * each access. With the default single-thread context, calls through one instance run one after
 * another.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.misc.log
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.nio.charset.UnsupportedCharsetException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.coroutines.CoroutineContext

/**
 * Internal network abstraction, responsible for actual HTTP communication with the servers
 */
class DigitaxHTTPClient(
    private val sendContext: CoroutineContext = Executors.newSingleThreadExecutor()
        .asCoroutineDispatcher() + CoroutineName("digitax-http-client")
) {

    companion object {
        private const val TAG = "DigitaxHTTPClient"
        private const val READ_BUFFER_SIZE = 8 * 1024
    }

    /**
     * Encodes the JSON as UTF-8 and delegates with method GET, so a non-empty string is still
     * written as a request body.
     */
    suspend fun getJSON(
        url: URL,
        headers: Map<String, String>,
        jsonStr: String,
        useGzip: Boolean = true
    ) = send(
        url,
        "GET",
        headers,
        Charsets.UTF_8,
        "application/json",
        jsonStr.toByteArray(Charsets.UTF_8),
        useGzip
    )

    suspend fun postJSON(
        url: URL,
        headers: Map<String, String>,
        jsonStr: String,
        useGzip: Boolean = true
    ) = send(
        url,
        "POST",
        headers,
        Charsets.UTF_8,
        "application/json",
        jsonStr.toByteArray(Charsets.UTF_8),
        useGzip
    )

    /**
     * Sends HTTP request to the URL using specific method (POST/GET).
     *
     * @param url URL of the request.
     * @param method Method of the request.
     * @param headers Headers to send with the request.
     * @param charset Charset of the requested content.
     * @param mimeType Type of the content being sent.
     * @param data Content to be sent.
     * @param useGzip True iff the body is sent GZIP-compressed, with the GZIP encoding headers.
     * @return Response from the server.
     * @throws UploadShiftAPIException In case the response code cannot be read.
     */
    suspend fun send(
        url: URL,
        method: String,
        headers: Map<String, String>,
        charset: Charset,
        mimeType: String,
        data: ByteArray,
        useGzip: Boolean = true
    ) = withContext(sendContext) {
        log.debug(TAG, "Request - $url")
        // Empty data is left uncompressed, so its Content-Length stays 0.
        val body = if (useGzip && data.isNotEmpty()) gzip(data) else data
        // The Triple is destructured so that c holds the response code.
        val (c, responseContent, headerFields) = url.openConnection().let { it as HttpURLConnection }
            .apply {
                readTimeout = 5000
                connectTimeout = 5000
                requestMethod = method

                // A UTF-8 charset gives, for example, "application/json; charset=utf-8".
                setRequestProperty("Content-Type", "$mimeType; charset=${charset.displayName().lowercase(Locale.US)}")
                // The length is that of the possibly compressed body, not of the raw data.
                setRequestProperty("Content-Length", body.size.toString())
                if (useGzip) {
                    setRequestProperty("Accept-Encoding", "gzip")
                    setRequestProperty("Content-Encoding", "gzip")
                }
                // Caller headers are set last, so they replace any default header with the same
                // name.
                headers.forEach { (name, value) ->
                    this.setRequestProperty(name, value)
                }
                log.debug(TAG, "Headers = ${this.requestProperties.entries.joinToString { (k, v) -> "$k: $v" }}")
                log.debug(TAG, "Data = ${String(data, Charsets.UTF_8)}")
            }.run {
                useCaches = false

                instanceFollowRedirects = true

                // doOutput must be set before outputStream is requested, and both happen only when
                // there is data to send.
                if (data.isNotEmpty()) {
                    doOutput = true
                    outputStream.use { stream ->
                        val bufferedStream = stream as? BufferedOutputStream ?: BufferedOutputStream(stream, READ_BUFFER_SIZE)

                        bufferedStream.use {
                            it.write(body)
                            it.flush()
                        }
                    }
                }

                // Reading responseCode performs the exchange if it has not happened yet, and any
                // IOException is rethrown as ParseResponseFailed.
                val responseCode = try {
                    responseCode
                } catch (e: IOException) {
                    throw UploadShiftAPIException.ParseResponseFailed(e)
                }

                // For codes 400 and above the body comes from errorStream; when that is null, an
                // empty stream gives an empty body.
                val responseStream = if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    errorStream ?: ByteArrayInputStream(ByteArray(0))
                } else {
                    inputStream
                }
                val content = responseStream.use { stream ->
                    if (contentEncoding != "gzip") {
                        stream.readContent()
                    } else {
                        GZIPInputStream(stream).use { it.readContent() }
                    }
                }

                Triple(responseCode, content.toByteArray(), headerFields)
            }

        log.debug(TAG, "Response - $method $url")
        log.debug(TAG, "Headers = ${headerFields.entries.joinToString { (k, v) -> "$k: $v" }}")
        log.debug(TAG, "Data = ${String(responseContent, Charsets.UTF_8)}")
        HTTPResponse(c, responseContent, headerFields)
    }

    /**
     * use closes the GZIP stream, which writes the trailer before the buffer is copied out.
     */
    private fun gzip(input: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        GZIPOutputStream(output).use { it.write(input) }
        return output.toByteArray()
    }

    /**
     * read returns -1 at end of stream, so a return of 0 just repeats the loop, and each chunk is
     * copied up to the count actually read.
     */
    internal fun InputStream.readContent(): List<Byte> {
        val l = mutableListOf<Byte>()
        val b = ByteArray(READ_BUFFER_SIZE)
        do {
            val bytes = this.read(b)
            if (bytes > 0) {
                l += b.take(bytes)
            }
        } while (bytes >= 0)
        return l
    }

    class HTTPResponse(val code: Int, val content: ByteArray, val headers: Map<String, List<String>>) {
        /**
         * The header map lookup uses the exact key "Content-Type", and a missing header gives an
         * empty string.
         */
        val contentType
        get() = headers["Content-Type"]?.firstOrNull() ?: ""

        /**
         * When no usable charset is declared, the body is decoded as UTF-8.
         */
        val contentString
        get() = String(content, charset ?: Charsets.UTF_8)

        /**
         * For example, "application/json; charset=utf-8" yields "application/json".
         */
        val mimeType
        get() = contentType.split(";").firstOrNull()?.trim() ?: ""

        /**
         * Takes the last segment starting with "charset=" and the text after its "=", so
         * "charset=utf-8" gives UTF-8, while an unsupported name gives null.
         */
        val charset
        get() = contentType.split(";").lastOrNull { it.trimStart().startsWith("charset=") }?.split("=")?.getOrNull(1)?.let {
            try {
                Charset.forName(it)
            } catch (e: UnsupportedCharsetException) {
                null
            }
        }
    }
}
