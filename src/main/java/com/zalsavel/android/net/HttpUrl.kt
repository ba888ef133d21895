package com.zalsavel.android.net

import java.net.URI

/**
 * An absolute http(s) URL.
 */
class HttpUrl private constructor(val url: String, private val uri: URI) {

    val scheme: String get() = uri.scheme

    val host: String get() = uri.host

    /**
     * [path] appended to this URL's path, with exactly one slash between them.
     */
    fun resolve(path: String): HttpUrl = parse(url.trimEnd('/') + "/" + path.trimStart('/'))

    override fun equals(other: Any?): Boolean = other is HttpUrl && other.url == url

    override fun hashCode(): Int = url.hashCode()

    override fun toString(): String = url

    companion object {
        /**
         * Throws IllegalArgumentException when [url] is not an absolute http or https URL.
         */
        fun parse(url: String): HttpUrl {
            val uri = URI.create(url)
            require(uri.scheme == "http" || uri.scheme == "https") { "Not an http(s) URL: $url" }
            require(!uri.host.isNullOrEmpty()) { "No host in URL: $url" }
            return HttpUrl(url, uri)
        }
    }
}
