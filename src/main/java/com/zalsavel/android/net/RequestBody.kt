package com.zalsavel.android.net

import java.io.InputStream

/**
 * The body a request sends: [contentLength] bytes read from [inputStream].
 */
interface RequestBody {
    val inputStream: InputStream
    val contentType: ContentType
    val contentLength: Long

    interface Builder {
        fun build(): RequestBody
    }
}
