/*
 * Describes one file part of a multipart form, built only through its nested builder.
 */
package com.zalsavel.android.net

import java.io.File

class FormDataFilePart private constructor(val name: String, val file: File, val fileName: String, val contentType: ContentType) {

    @RequestDsl
    class Builder {

        var name: String? = null
        var file: File? = null
        var fileName: String? = null
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        /**
         * Name and file are required; when fileName is unset, the file's own name is used, so a
         * file at /tmp/a.png is sent as a.png.
         */
        fun build(): FormDataFilePart {
            return FormDataFilePart(
                    name = requireNotNull(name),
                    file = requireNotNull(file),
                    fileName = fileName ?: requireNotNull(file).name,
                    contentType = contentType)
        }
    }
}
