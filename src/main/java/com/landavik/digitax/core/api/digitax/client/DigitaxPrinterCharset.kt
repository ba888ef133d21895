/*
 * Wraps a DigitaxCharsetMapper as a java.nio Charset, so standard String and stream APIs can
 * encode and decode printer bytes. Encoding and decoding both work one byte per char through the
 * delegated mapFrom and mapTo.
 */
package com.landavik.digitax.core.api.digitax.client

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder
import java.nio.charset.CoderResult

internal class DigitaxPrinterCharset(charMapper: DigitaxCharsetMapper) : Charset("DigitaxPrinter", null),
    DigitaxCharsetMapper by charMapper {

    override fun newDecoder(): CharsetDecoder {
        // Each byte gives at most one char, so the average and maximum chars per byte are both 1.
        return object : CharsetDecoder(this, 1F, 1F) {
            override fun decodeLoop(buffIn: ByteBuffer, buffOut: CharBuffer): CoderResult {
                while (buffIn.remaining() > 0) {
                    // Output space is checked before reading, so no input is consumed on OVERFLOW.
                    // The caller can then drain the output and call again.
                    if (!buffOut.hasRemaining()) {
                        return CoderResult.OVERFLOW
                    }
                    val next = buffIn.get()
                    // Null bytes are skipped
                    if (next != '\u0000'.code.toByte()) {
                        // Masking turns a signed byte such as -113 into 0x8F, so it matches the
                        // mapper's table keys. Skipped null bytes make the output shorter than the
                        // input.
                        buffOut.append(mapFrom(next.toInt() and 0xFF))
                    }
                }
                // UNDERFLOW reports that all input was consumed.
                return CoderResult.UNDERFLOW
            }
        }
    }

    override fun newEncoder(): CharsetEncoder {
        return object : CharsetEncoder(this, 1F, 1F) {
            override fun encodeLoop(buffIn: CharBuffer, buffOut: ByteBuffer): CoderResult {
                while (buffIn.remaining() > 0) {
                    if (!buffOut.hasRemaining()) {
                        return CoderResult.OVERFLOW
                    }
                    val char = buffIn.get()
                    // Unmappable chars are never reported as errors; the mapper picks the byte to
                    // send, such as a space for the Norway and Sweden tables.
                    buffOut.put(mapTo(char))
                }

                return CoderResult.UNDERFLOW
            }
        }
    }

    /**
     * Reports no charset as contained, including this one.
     */
    override fun contains(cs: Charset): Boolean {
        return false
    }

}
