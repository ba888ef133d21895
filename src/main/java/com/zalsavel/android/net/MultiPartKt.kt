/*
 * Builds the pieces of a multipart body in memory. Part builders take settable properties inside a
 * DSL block and check required ones when built. The helpers write part text through a UTF-8
 * PrintWriter into a byte buffer and append those bytes to an AppendableSequenceInputStream, whose
 * running length grows by the exact byte count.
 */
package com.zalsavel.android.net

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStreamWriter
import java.io.PrintWriter

/**
 * A related part's text content.
 */
class RelatedPart private constructor(val content: String, val contentType: ContentType) {
    @RequestDsl
    class Builder {
        var content: String? = null
        var contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8

        /**
         * Throws IllegalArgumentException when content was never set; the type defaults to UTF-8
         * plain text.
         */
        fun build(): RelatedPart = RelatedPart(requireNotNull(content), contentType)
    }
}

/**
 * A related part sent from a file.
 */
class RelatedFilePart private constructor(val file: File, val contentType: ContentType) {
    @RequestDsl
    class Builder {
        var file: File? = null
        var contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM

        /**
         * Throws IllegalArgumentException when no file was set; the type defaults to
         * application/octet-stream.
         */
        fun build(): RelatedFilePart = RelatedFilePart(requireNotNull(file), contentType)
    }
}

/**
 * Each helper runs the block on a fresh builder and builds at once, so a missing required value
 * throws right here.
 */
internal fun formDataFieldPart(block: FormDataFieldPart.Builder.() -> Unit) = FormDataFieldPart.Builder().apply(block).build()

internal fun formDataFilePart(block: FormDataFilePart.Builder.() -> Unit) = FormDataFilePart.Builder().apply(block).build()

internal fun relatedPart(block: RelatedPart.Builder.() -> Unit) = RelatedPart.Builder().apply(block).build()

internal fun relatedFilePart(block: RelatedFilePart.Builder.() -> Unit) = RelatedFilePart.Builder().apply(block).build()

/**
 * Gives [block] a UTF-8 writer over a fresh in-memory stream.
 */
internal fun useOutputStreamWithPrintWriter(block: (Pair<ByteArrayOutputStream, PrintWriter>) -> Unit) {
    val outputStream = ByteArrayOutputStream()
    // Closing the writer when use ends flushes it; inside the block, written text reaches
    // outputStream only after the writer is flushed.
    PrintWriter(OutputStreamWriter(outputStream, Charsets.UTF_8)).use { writer ->
        block(outputStream to writer)
    }
}

/**
 * Appends what was written to [outputStream] to the body.
 */
internal fun readAndAppendOutputStream(inputStream: AppendableSequenceInputStream, outputStream: ByteArrayOutputStream) {
    // The length appended is the byte count, not the character count; for example, é written as
    // UTF-8 adds 2.
    val bytes = outputStream.toByteArray()
    inputStream.append(ByteArrayInputStream(bytes), bytes.size.toLong())
}
