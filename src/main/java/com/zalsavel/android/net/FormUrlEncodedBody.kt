/*
 * Builds a form-url-encoded request body. Each field block goes through Field.Builder, which
 * encodes the field, and build joins the collected pairs into bytes served from memory with an
 * exact length.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.InputStream

class FormUrlEncodedBody private constructor(
        override val inputStream: InputStream,
        override val contentType: ContentType,
        override val contentLength: Long) : RequestBody {

    @RequestDsl
    class Builder : RequestBody.Builder {

        /**
         * Keyed by the encoded name, so repeating a field keeps only its last value.
         */
        val fields = mutableMapOf<String, Any>()

        fun field(block: Field.Builder.() -> Unit) = apply {
            Field.Builder().apply(block).build().also {
                fields[it.name] = it.value
            }
        }

        override fun build(): FormUrlEncodedBody {
            // Fields a=1 and b="x y" give "a=1&b=x+y", which is 9 bytes; with no fields, the body
            // is empty and its length is 0.
            val bodyBytes = fields.entries.joinToString(
                    prefix = "",
                    postfix = "",
                    separator = "&",
                    transform = { "${it.key}=${it.value}" }).toByteArray()

            return FormUrlEncodedBody(
                    inputStream = ByteArrayInputStream(bodyBytes),
                    contentType = ContentType.FORM_URL_ENCODED,
                    contentLength = bodyBytes.size.toLong()
            )
        }
    }
}
