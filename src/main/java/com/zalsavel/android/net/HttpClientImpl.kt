/*
 * Sends HTTP requests over HttpURLConnection through a list of interceptors that always ends in a
 * network call. The public executeRequest runs an InterceptorChain, whose last link,
 * CallServerInterceptor, calls the internal two-argument executeRequest. That method sets headers,
 * cookies and body, reads the reply, and on a 401 may retry through the authenticator. Typed
 * variants parse the success body with the JSON deserializer. Async variants run the same path on
 * the executor and report through callbacks. BuilderImpl copies or defaults the settings for a new
 * client.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.Executor
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

/**
 * Timeouts are milliseconds, narrowed with toInt on each connection. The interceptors list passed
 * in is itself changed by init.
 */
internal class HttpClientImpl(
        override val connectTimeout: Long,
        override val readTimeout: Long,
        override val interceptors: MutableList<Interceptor>,
        override val sslSocketFactory: SSLSocketFactory?,
        override val trustManager: X509TrustManager?,
        override val cookiesStorage: CookiesStorage?,
        override val authenticator: Authenticator?,
        val jsonDeserializer: JsonDeserializer = JsonDeserializer.create(),
        val executor: Executor = httpClientExecutor.value,
        val connectionFactory: (Request) -> HttpURLConnection = {
            (URL(it.url.url).openConnection() as HttpURLConnection).also { connection ->
                if (connection is HttpsURLConnection && sslSocketFactory != null && trustManager != null) {
                    SSLContext.getInstance("TLS").init(null, arrayOf(trustManager), SecureRandom())
                    // The custom socket factory replaces the default only for HTTPS connections,
                    // and only when both sslSocketFactory and trustManager are set.
                    connection.sslSocketFactory = sslSocketFactory
                }
            }
        }
) : HttpClient {

    init {
        // This must run at construction so that even an empty list ends in the network call.
        addCallServerInterceptor()
    }

    // Keeps exactly one CallServerInterceptor, always at the end of the chain
    fun addCallServerInterceptor() {
        // A list copied from another client by newBuilder holds that client's
        // CallServerInterceptor, which would call back into the old client. That is why any
        // existing one is dropped before this client's own is added.
        interceptors
                .iterator()
                .run {
                    while (hasNext()) {
                        if (next() is CallServerInterceptor) {
                            // Removal goes through the iterator so the loop does not throw
                            // ConcurrentModificationException on list types such as those from
                            // mutableListOf.
                            remove()
                        }
                    }
                }
        interceptors += CallServerInterceptor()
    }

    override fun executeRequest(request: Request): Response<String> {
        // Because init placed CallServerInterceptor last, the network exchange is reached at the
        // end of this chain.
        return InterceptorChain(interceptors, request = request).proceed(request)
    }

    // Performs one network exchange; priorResponse is the earlier exchange, if any.
    // Recursion ends only when followUp returns null.
    internal fun executeRequest(request: Request, priorResponse: Response<String>?): Response<String> {
        if (request.url.scheme == "https" && sslSocketFactory != null && trustManager != null) {
            SSLContext.getInstance("TLS").init(null, arrayOf(trustManager), SecureRandom())
        }

        // A fresh wrapper and CookieManager are made for every exchange. Stored cookies go into
        // this request's headers, and reply cookies go back through the wrapper before commit is
        // called.
        val cookiesStorageWrapper = cookiesStorage
                ?.let(::CookiesStorageWrapper)

        // ACCEPT_ORIGINAL_SERVER accepts only cookies whose domain matches the server that sent
        // them.
        val cookieManager = cookiesStorageWrapper
                ?.let { CookieManager(it, CookiePolicy.ACCEPT_ORIGINAL_SERVER) }

        val connection = connectionFactory(request).apply {
            doInput = true
            doOutput = willDoOutput(request)
            instanceFollowRedirects = true
            requestMethod = request.method.value
            connectTimeout = this@HttpClientImpl.connectTimeout.toInt()
            readTimeout = this@HttpClientImpl.readTimeout.toInt()
            useCaches = true
            // Multi-valued headers are joined into one line, e.g. Accept [a, b] is sent as "a,b".
            request.headers.entries.forEach { setRequestProperty(it.key, it.value.joinToString(",")) }
            // The cookie headers from CookieManager are joined with "; " and replace any
            // same-named header set just above.
            cookieManager?.get(url.toURI(), emptyMap())?.forEach { (key, value) ->
                setRequestProperty(key, value.joinToString("; "))
            }

            // Content-Length must be set before the copy, because writing to outputStream connects
            // and later header changes are rejected.
            request.body?.let { body ->
                setRequestProperty("Content-Length", body.contentLength.toString())
                body.inputStream.use { input ->
                    input.copyTo(outputStream)
                }
            }
        }

        // Reading responseCode sends the request if it was not sent yet, then waits for the status
        // line.
        val responseCode = connection.responseCode
        // Exactly one stream is read. A 2xx reads inputStream; any other code, e.g. 404, reads
        // errorStream, and a null errorStream leaves errorBody null.
        val success = responseCode in 200..299
        val body = if (success) {
            readInputStream(connection.inputStream)
        } else null
        val errorBody = if (!success) {
            readInputStream(connection.errorStream)
        } else null

        // connection.url is the final address after followed redirects, so cookies are stored
        // against the server that actually answered.
        cookieManager?.put(connection.url.toURI(), connection.headerFields)
        cookiesStorageWrapper?.commit()

        val newResponse = Response(
                code = responseCode,
                body = body,
                errorBody = errorBody,
                headers = Headers().apply {
                    putAll(connection.headerFields)
                },
                request = request,
                priorResponse = priorResponse
        )

        // A retry calls this method directly, so it skips the interceptors. For example, a 401
        // whose authenticator returns a new request yields the retry's response, and the 401 stays
        // reachable as its priorResponse.
        return followUp(newResponse)
                ?.let { executeRequest(it, newResponse) }
                ?: newResponse
    }

    // Any Throwable, including one thrown by onResponse itself, is passed to onFailure on the
    // executor thread.
    override fun executeRequestAsync(request: Request, onResponse: (Response<String>) -> Unit, onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                onResponse(executeRequest(request))
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    override fun executeRequestAsync(
            requestFactory: () -> Request,
            onResponse: (Response<String>) -> Unit,
            onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                // The factory runs on the worker thread, so a failure while building the request
                // also reaches onFailure.
                onResponse(executeRequest(requestFactory()))
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    override fun <T : Any> executeRequest(request: Request, responseBodyType: KClass<T>): Response<T> {
        return executeRequest(request)
                .let {
                    with(it) {
                        // Only a success body is parsed; errorBody stays raw text, so a non-2xx
                        // reply gives a null typed body.
                        val body = body?.let { jsonDeserializer.deserialize(body, responseBodyType) }
                        Response(code, body, errorBody, headers, request, priorResponse)
                    }
                }
    }

    override fun <T : Any> executeRequest(request: Request, responseBodyTypeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T> {
        return executeRequest(request)
                .let {
                    with(it) {
                        // This is the same mapping as the KClass variant, with the target type
                        // given by a TypeWrapper.
                        val body = body?.let { jsonDeserializer.deserialize(body, responseBodyTypeWrapper) }
                        Response(code, body, errorBody, headers, request, priorResponse)
                    }
                }
    }

    override fun <T: Any> executeRequestAsync(request: Request, responseBodyType: KClass<T>, onResponse: (Response<T>) -> Unit, onFailure: (Throwable) -> Unit) {
        executor.execute {
            try {
                // Parsing errors also reach onFailure, since they happen inside the try.
                onResponse(executeRequest(request, responseBodyType))
            } catch (t: Throwable) {
                onFailure(t)
            }
        }
    }

    fun followUp(response: Response<*>): Request? {
        return when (response.code) {
            // Only a 401 can lead to a follow-up. With no authenticator, or when authenticate
            // returns null, the 401 is the final response.
            401 -> authenticator?.authenticate(response)
            else -> null
        }
    }

    override fun newBuilder(): HttpClient.Builder {
        return BuilderImpl(this)
    }

    fun willDoOutput(request: Request): Boolean {
        return when(request.method) {
            HttpMethod.POST, HttpMethod.PUT -> true
            else -> false
        }
    }

    // Lines are decoded with the default charset and rejoined with "\n", e.g. "a\r\nb\n" reads as
    // "a\nb".
    fun readInputStream(stream: InputStream?): String? {
        if (stream == null) return null

        val stringBuffer = StringBuffer()
        // use closes the reader and with it the connection's stream.
        BufferedReader(InputStreamReader(stream)).use {
            var line: String? = it.readLine()
            while (line != null) {
                stringBuffer.append(line)
                line = it.readLine()
                if (line != null) stringBuffer.append('\n')
            }
        }
        return stringBuffer.toString()
    }

    // Settings stay nullable until build, which falls back to 15000 ms for any missing timeout and
    // copies the interceptor list so clients never share it.
    class BuilderImpl : HttpClient.Builder {

        override var connectTimeout: Long? = null
        override var readTimeout: Long? = null
        override var interceptors: MutableList<Interceptor> = mutableListOf()
        override var sslSocketFactory: SSLSocketFactory? = null
        override var trustManager: X509TrustManager? = null
        override var cookiesStorage: CookiesStorage? = null
        override var authenticator: Authenticator? = null

        constructor()
        constructor(httpClient: HttpClient) {
            this.connectTimeout = httpClient.connectTimeout
            this.readTimeout = httpClient.readTimeout
            // This also copies the source client's CallServerInterceptor, which the new client's
            // init then replaces.
            this.interceptors.addAll(httpClient.interceptors)
            this.sslSocketFactory = httpClient.sslSocketFactory
            this.trustManager = httpClient.trustManager
            this.cookiesStorage = httpClient.cookiesStorage
            this.authenticator = httpClient.authenticator
        }

        override fun build(): HttpClient {
            return HttpClientImpl(
                    connectTimeout = connectTimeout ?: 15000L,
                    readTimeout = readTimeout ?: 15000L,
                    interceptors = interceptors.toMutableList(),
                    sslSocketFactory = sslSocketFactory,
                    trustManager = trustManager,
                    cookiesStorage = cookiesStorage,
                    authenticator = authenticator)
        }
    }

    // Being an inner class, it calls the owning client's executeRequest. The null priorResponse
    // marks the first exchange of a request.
    internal inner class CallServerInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response<String> {
            return executeRequest(chain.request, null)
        }
    }
}
