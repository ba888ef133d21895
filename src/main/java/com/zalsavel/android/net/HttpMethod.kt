/*
 * HTTP methods, each with the method name sent on the wire.
 */
package com.zalsavel.android.net

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    DELETE("DELETE"),
    PATCH("PATCH"),
    HEAD("HEAD"),
}
