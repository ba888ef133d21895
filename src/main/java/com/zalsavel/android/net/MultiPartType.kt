/*
 * Two multipart body kinds, each carrying its MIME subtype text, as in multipart/form-data.
 */
package com.zalsavel.android.net

enum class MultiPartType(val value: String) {
    FORM_DATA("form-data"),
    RELATED("related"),
}
