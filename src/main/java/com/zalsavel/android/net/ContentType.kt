/*
 * Content types for request bodies; displayName is the exact Content-Type header value sent.
 */
package com.zalsavel.android.net

enum class ContentType(val displayName: String) {
    APPLICATION_JSON("application/json; charset=utf-8"),
    FORM_URL_ENCODED("application/x-www-form-urlencoded"),
    TEXT_PLAIN_UTF_8("text/plain; charset=utf-8"),
    APPLICATION_OCTET_STREAM("application/octet-stream"),
}
