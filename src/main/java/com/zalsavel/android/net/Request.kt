/*
 * Models an immutable HTTP request made through a builder. url, method and body are set directly,
 * headers accumulate per name, and build fills in a Content-Type from the body unless one was
 * given. newBuilder copies a request back into a builder so it can be changed.
 */
package com.zalsavel.android.net

/**
 * An HTTP request. A body's content type is sent as the Content-Type header unless one is set.
 */
class Request private constructor(
    val url: HttpUrl,
    val method: HttpMethod,
    val headers: Headers,
    val body: RequestBody?,
) {

    /**
     * The copied headers already include any Content-Type that build added, so swapping the body
     * keeps the old header.
     */
    fun newBuilder(): Builder = Builder().also { builder ->
        builder.url = url
        builder.method = method
        builder.body = body
        this@Request.headers.forEach { (name, values) -> values.forEach { builder.header(name, it) } }
    }

    override fun toString(): String = "Request(${method.value} $url)"

    @RequestDsl
    class Builder {
        var url: HttpUrl? = null
        var method: HttpMethod = HttpMethod.GET
        var body: RequestBody? = null
        private val headers = Headers()

        fun url(url: String) = apply { this.url = HttpUrl.parse(url) }

        fun url(url: HttpUrl) = apply { this.url = url }

        /**
         * Setting a method also sets the body, so calling this without a body clears an earlier
         * one.
         */
        fun method(method: HttpMethod, body: RequestBody? = null) = apply {
            this.method = method
            this.body = body
        }

        /**
         * Adds a value; a repeated name keeps every value.
         */
        fun header(name: String, value: String) = apply {
            headers.header {
                this.name = name
                this.value = value
            }
        }

        /**
         * Throws IllegalArgumentException without a URL.
         */
        fun build(): Request {
            // Defaults go into a new Headers, so the builder's own headers stay unchanged from one
            // build to the next.
            val built = Headers().apply { putAll(this@Builder.headers) }
            body?.let { body ->
                if (!built.containsKey(Header.NAME_CONTENT_TYPE)) {
                    built[Header.NAME_CONTENT_TYPE] = mutableListOf(body.contentType.displayName)
                }
            }
            return Request(requireNotNull(url) { "Request has no URL" }, method, built, body)
        }
    }
}
