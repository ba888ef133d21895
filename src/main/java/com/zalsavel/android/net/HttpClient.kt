/*
 * Declares the contract for an HTTP client that runs requests synchronously or with callbacks and
 * returns either the raw string body or a typed result. Settings for timeouts, authentication,
 * TLS, interceptors and cookie storage are read-only on the client and are assembled through the
 * nested mutable Builder. The companion's builder() is the entry point that returns the concrete
 * builder.
 */
package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonDeserializer
import java.io.IOException
import java.net.URISyntaxException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlin.reflect.KClass

interface HttpClient {

    val connectTimeout: Long
    val readTimeout: Long
    val authenticator: Authenticator?
    val sslSocketFactory: SSLSocketFactory?
    val trustManager: X509TrustManager?
    val interceptors: List<Interceptor>
    val cookiesStorage: CookiesStorage?

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun executeRequest(request: Request): Response<String>

    /**
     * Same call as the string overload, but the Response is typed by the given class.
     */
    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun <T : Any> executeRequest(request: Request, kClass: KClass<T>): Response<T>

    @Throws(IOException::class, URISyntaxException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun <T : Any> executeRequest(request: Request, typeWrapper: JsonDeserializer.TypeWrapper<T>): Response<T>

    /**
     * The request comes from a lambda rather than a ready Request value.
     */
    fun executeRequestAsync(
        requestProvider: () -> Request,
        onSuccess: (Response<String>) -> Unit,
        onError: (Throwable) -> Unit
    )

    fun executeRequestAsync(request: Request, onSuccess: (Response<String>) -> Unit, onError: (Throwable) -> Unit)

    fun <T : Any> executeRequestAsync(
        request: Request,
        kClass: KClass<T>,
        onSuccess: (Response<T>) -> Unit,
        onError: (Throwable) -> Unit
    )

    /**
     * Returns a mutable Builder, from which a new client is produced with build().
     */
    fun newBuilder(): Builder

    interface Builder {
        /**
         * Both timeouts are nullable here, unlike on the client, so a builder can leave them
         * unset.
         */
        var connectTimeout: Long?
        var readTimeout: Long?
        var interceptors: MutableList<Interceptor>
        var authenticator: Authenticator?
        var sslSocketFactory: SSLSocketFactory?
        var trustManager: X509TrustManager?
        var cookiesStorage: CookiesStorage?

        fun connectionTimeout(connectTimeout: Long) = apply { this.connectTimeout = connectTimeout }
        fun readTimeout(readTimeout: Long) = apply { this.readTimeout = readTimeout }
        /**
         * Appends to the list, so interceptors keep the order of calls and duplicates are kept.
         */
        fun addInterceptor(interceptor: Interceptor) = apply { this.interceptors.add(interceptor) }
        fun authenticator(authenticator: Authenticator) = apply { this.authenticator = authenticator }
        fun cookiesStorage(storage: CookiesStorage) = apply { this.cookiesStorage = storage }
        /**
         * Sets the socket factory and trust manager in one call so that they are supplied as a
         * pair.
         */
        fun sslSocketFactory(sslSocketFactory: SSLSocketFactory, trustManager: X509TrustManager) = apply {
            this.sslSocketFactory = sslSocketFactory
            this.trustManager = trustManager
        }

        fun build(): HttpClient
    }

    companion object {

        /**
         * Creates a new BuilderImpl on each call, so builders do not share state.
         */
        fun builder(): Builder = HttpClientImpl.BuilderImpl()
    }
}
