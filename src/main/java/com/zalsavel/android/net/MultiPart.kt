package com.zalsavel.android.net

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.UUID

/**
 * Class definition for multi part requests
 *
 * @constructor Creates a [MultiPart] instance
 * @param inputStream [InputStream] of the contents
 * @param contentLength content length
 * @param type [MultiPartType] of the multi part request
 * @param boundary boundary to separate the multi part request fields
 */
class MultiPart private constructor (
  val inputStream: InputStream,
  val contentLength: Long,
  type: MultiPartType,
  boundary: String
) {
  /**
   * @property mediaType the mime media type for the [Content-Type] header
   */
  val mediaType = "multipart/${type.value}; boundary=\"$boundary\""

  /**
   * Base multi part builder
   *
   * @constructor Creates a [MultiPart] builder based on the [MultiPartType]
   * @param type MutiPartType type of the multi part builder
   */
  @RequestDsl
  abstract class Builder private constructor(private val type: MultiPartType) {
    /**
     * This is 32 hex digits from a random UUID between === markers, 38 characters in all. A new
     * value per builder makes it unlikely to appear inside any part.
     */
    val boundary = "===" + UUID.randomUUID().toString().replace("-", "") + "==="
    /**
     * Parts are appended to this stream in call order, so the body follows the order in which
     * fields and files were added.
     */
    internal val inputStream = AppendableSequenceInputStream()

    /**
     * Initializes the [MultiPart] instance from this [Builder]
     */
    fun build(): MultiPart {
      // With no parts the closing delimiter is skipped and the body is empty, with length 0.
      if (inputStream.length > 0)
        // The closing delimiter has trailing dashes and must be the last thing appended.
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer.append("--$boundary--").flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

      // The length is the sum of everything appended, including file lengths.
      return MultiPart(
        inputStream = inputStream,
        contentLength = inputStream.length,
        type = type,
        boundary = boundary
      )
    }

    /**
     * Multi part form data implementation
     *
     * @constructor Creates a [FormData] multi part builder
     */
    class FormData : Builder(MultiPartType.FORM_DATA) {
      /**
       * Add a form data field part to this multi part form data
       *
       * @param block DSL block to setup the form data field part
       */
      fun field(block: FormDataFieldPart.Builder.() -> Unit): FormData {
        formDataFieldPart(block).let { field(it.name, it.value, it.contentType) }

        return this
      }

      /**
       * Add a form data file part to this multi part from data
       *
       * @param block DSL block to setup the form data file part
       */
      fun file(block: FormDataFilePart.Builder.() -> Unit): FormData {
        formDataFilePart(block).let { file(it.name, it.file, it.fileName, it.contentType) }

        return this
      }

      fun field(
        name: String,
        value: String,
        contentType: ContentType = ContentType.TEXT_PLAIN_UTF_8
      ): FormData {
        // Each part is a delimiter line, headers, a blank line, the value, then CRLF. The flush
        // comes before appending so no buffered text is left behind.
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("--$boundary")
            .append("\r\n")
            .append("Content-Disposition: form-data; name=\"$name\"")
            .append("\r\n")
            .append("Content-Type: ${contentType.displayName}")
            .append("\r\n")
            .append("\r\n")
            .append(value)
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        return this
      }

      fun file(
        name: String,
        file: File,
        fileName: String? = null,
        contentType: ContentType = ContentType.APPLICATION_OCTET_STREAM
      ): FormData {
        // The filename falls back to the file's own name.
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("--$boundary")
            .append("\r\n")
            .append("Content-Disposition: form-data; name=\"$name\"; filename=\"${fileName ?: file.name}\"")
            .append("\r\n")
            .append("Content-Type: ${contentType.displayName}")
            .append("\r\n")
            .append("Content-Transfer-Encoding: binary")
            .append("\r\n")
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        // File bytes are appended as an open stream rather than copied. The length is taken now,
        // so the file must keep its size until the body is read.
        inputStream.append(file.inputStream(), file.length())

        // This CRLF ends the file content before the next delimiter.
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        return this
      }
    }

    /**
     * Multi part related implementation
     *
     * @constructor Creates a [Related] multi part builder
     */
    class Related : Builder(MultiPartType.RELATED) {
      /**
       * Add a part to this multi part related
       *
       * @param block DSL block to setup the related part
       */
      fun part(block: RelatedPart.Builder.() -> Unit): Related {
        relatedPart(block).let { part(it.content, it.contentType) }

        return this
      }

      /**
       * Add a file part to this multi part related
       *
       * @param block DSL block to setup the related file part
       */
      @Throws(FileNotFoundException::class)
      fun file(block: RelatedFilePart.Builder.() -> Unit): Related {
        relatedFilePart(block).let { file(it.file, it.contentType) }

        return this
      }

      /**
       * Related parts carry only Content-Type, with no Content-Disposition.
       */
      fun part(content: String, contentType: ContentType): Related {
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("--$boundary")
            .append("\r\n")
            .append("Content-Type: ${contentType.displayName}")
            .append("\r\n")
            .append("\r\n")
            .append(content)
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        return this
      }

      @Throws(FileNotFoundException::class)
      fun file(file: File, contentType: ContentType): Related {
        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("--$boundary")
            .append("\r\n")
            .append("Content-Type: ${contentType.displayName}")
            .append("\r\n")
            .append("Content-Transfer-Encoding: binary")
            .append("\r\n")
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        // file.inputStream() opens the file here and throws FileNotFoundException if it is
        // missing.
        inputStream.append(file.inputStream(), file.length())

        useOutputStreamWithPrintWriter { (outputStream, writer) ->
          writer
            .append("\r\n")
            .flush()

          readAndAppendOutputStream(inputStream, outputStream)
        }

        return this
      }
    }
  }
}
