package com.zalsavel.android.net

import com.zalsavel.android.serialization.JsonSerializer
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Request content type: <code>application/json</code>
 *
 * @param inputStream [InputStream] of the encoded json string
 * @param contentType [ContentType] returned by this body
 * @param contentLength returned content length in bytes
 * @constructor Creates [JsonBody] instance
 */
class JsonBody private constructor(
  override val inputStream: InputStream,
  override val contentType: ContentType,
  override val contentLength: Long,
) : RequestBody {
  /**
   * [JsonBody] builder class
   */
  @RequestDsl
  class Builder : RequestBody.Builder {
    var entity: Any? = null

    /**
     * Set the object to be converted to Json
     *
     * @param entity [Any] object to encode in this json body
     * @return [Builder]
     */
    fun entity(entity: Any): Builder {
      this.entity = entity
      return this
    }

    /**
     * Initializes a [JsonBody] instance from this [Builder]
     * @throws IllegalArgumentException
     * @return [JsonBody]
     * @see JsonBody
     */
    override fun build(): JsonBody {
      // requireNotNull throws IllegalArgumentException when entity was never set. The json is
      // encoded to UTF-8 once, so the stream and the length share one array.
      val jsonBytes = JsonSerializer.serializeToString(
        obj = requireNotNull(entity)
      ).toByteArray(Charsets.UTF_8)

      // Content length counts bytes, not characters: "é" is one character but two UTF-8 bytes.
      return JsonBody(
        inputStream = ByteArrayInputStream(jsonBytes),
        contentType = ContentType.APPLICATION_JSON,
        contentLength = jsonBytes.size.toLong()
      )
    }
  }
}
