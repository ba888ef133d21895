/*
 * Provides a custom single-byte charset for printer text, plus ISO-8859-1, and lets callers pick
 * either through an enum. Decoding and encoding each look up a small table of special letters and
 * fall back to the raw code for every other value. The two tables must be kept in step, or text
 * will not survive a round trip.
 */
package com.landavik.digitax.core.api.digitax.client

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult

object DigitaxCharsets {
  private const val NEW_LINE = 12.toByte()
  private const val SPACE = 32.toByte()

  val ISO_8859_1: Charset = Charset.forName("ISO-8859-1") ?: Charset.defaultCharset()

  val DigitaxPrinter: Charset = object:
    Charset("DigitaxPrinter", null) {
    val printerCharacterMapper = mapOf(
      NEW_LINE to '\n',
      92.toByte() to 'ö',
      94.toByte() to 'Ö',
      95.toByte() to 'ä',
      123.toByte() to 'Ä',
      124.toByte() to '€',
      125.toByte() to 'å',
      126.toByte() to 'Å',
      (-124).toByte() to 'é',
      (-123).toByte() to 'É',
      (-122).toByte() to 'ü',
      (-121).toByte() to 'Ü'
    )
    // This is not a pure inverse of the decoding table: '_' encodes to 32, which decodes back as a
    // space through the fallback, so '_' does not round-trip.
    val printerCharacterMapperReversed = mapOf(
      '\n' to NEW_LINE,
      'ö' to 92.toByte(),
      'Ö' to 94.toByte(),
      'ä' to 95.toByte(),
      'Ä' to 123.toByte(),
      '€' to 124.toByte(),
      'å' to 125.toByte(),
      '_' to SPACE,
      'Å' to 126.toByte(),
      'é' to (-124).toByte(),
      'É' to (-123).toByte(),
      'ü' to (-122).toByte(),
      'Ü' to (-121).toByte()
    )

    // Reports no other charset as a subset, not even this one.
    override fun contains(cs: Charset): Boolean = false

    override fun newDecoder(): CharsetDecoder =
      object : CharsetDecoder(this, 1f, 1f) {
        override fun decodeLoop(buffIn: ByteBuffer, buffOut: CharBuffer): CoderResult {
          while (buffIn.remaining() > 0) {
            val code = buffIn.get()
            // NUL bytes are skipped
            if (code != 0.toByte()) {
              // A byte with no table entry becomes the character with the same code, so 65 decodes
              // to 'A'.
              val mappedCharacter = printerCharacterMapper[code]

              if (mappedCharacter != null) {
                buffOut.append(mappedCharacter)
              } else {
                buffOut.append(code.toInt().toChar())
              }
            }
          }

          // All input is consumed in one pass, so this always reports underflow and never an
          // error.
          return CoderResult.UNDERFLOW
        }
      }

    override fun newEncoder(): CharsetEncoder =
      object : CharsetEncoder(this, 1f, 1f) {
        override fun encodeLoop(buffIn: CharBuffer, buffOut: ByteBuffer): CoderResult {
          while (buffIn.remaining() > 0) {
            val character = buffIn.get()
            val mappedChar = printerCharacterMapperReversed[character]

            if (mappedChar != null) {
              buffOut.put(mappedChar)
            } else {
              // Only the low 8 bits of the character code are kept, so 'Ā' (256) becomes byte 0.
              buffOut.put(character.code.toByte())
            }
          }

          return CoderResult.UNDERFLOW
        }
      }
  }

  enum class Type(val charset: Charset) {
    DIGITAX_PRINTER(DigitaxPrinter),
    ISO_88591(ISO_8859_1)
  }
}
