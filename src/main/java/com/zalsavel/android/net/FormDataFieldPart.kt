/*
 * Describes one text part of a multipart form; its builder throws IllegalArgumentException if name
 * or value is unset, and the content type defaults to plain UTF-8 text.
 */
package com.zalsavel.android.net

class FormDataFieldPart private constructor(val name: String, val value: String, val contentType: ContentType) {

    @RequestDsl
    class Builder {

        var name: String? = null
        var value: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        fun build(): FormDataFieldPart {
            return FormDataFieldPart(
                    name = requireNotNull(name),
                    value = requireNotNull(value),
                    contentType = contentType)
        }
    }
}
