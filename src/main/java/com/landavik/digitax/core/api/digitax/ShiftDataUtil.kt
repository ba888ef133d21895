/*
 * Converts shift-data payloads to and from Base64 text and zlib-compressed bytes, and checks a raw
 * payload's CRC by parsing it as an SVM05 message. Incoming data goes through decodeBase64 then
 * decompressZLIB; outgoing data goes through compressZlib then encodeBase64.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.Base64
import java.util.zip.DataFormatException
import java.util.zip.Deflater
import java.util.zip.Inflater

object ShiftDataUtil {
    @Throws(ShiftData.InvalidCRCException::class, EOFException::class)
    suspend fun crcCheck(data: ByteArray) {
        val messageMapper = MessageMapper()
        val br = BinaryReader(data)
        val svm = messageMapper.read(ShiftData.SVM05::class, br, true)
        // The whole original buffer is attached to the parsed message before crcCheck runs.
        svm.allData = data
        svm.crcCheck()
    }

    fun decodeBase64(data: ByteArray): ByteArray = Base64.getDecoder().decode(data)

    @Throws(IOException::class, DataFormatException::class)
    fun decompressZLIB(content: ByteArray): ByteArray {
        val inflater = Inflater()
        val bout = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        inflater.setInput(content)

        try {
            while (!inflater.finished()) {
                val size = inflater.inflate(buffer)
                // Zero output while the inflater still wants input or a dictionary means the data
                // stopped before its end marker; without this throw the loop would spin forever on
                // truncated data.
                if (size == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw DataFormatException("Incomplete zlib data")
                }
                bout.write(buffer, 0, size)
            }
        } finally {
            // Runs even when the throw above fires, so the inflater's native memory is always
            // freed.
            inflater.end()
        }

        bout.close()
        return bout.toByteArray()
    }

    fun compressZlib(data: ByteArray): ByteArray {
        val bout = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        val d = Deflater()
        d.setInput(data)
        // Marks the input as complete so the deflater writes its trailer and finished() can turn
        // true.
        d.finish()
        // Compressed output can be larger than the input, so drain until the deflater is done
        while (!d.finished()) {
            val count = d.deflate(buffer)
            bout.write(buffer, 0, count)
        }
        d.end()
        return bout.toByteArray()
    }

    fun encodeBase64(data: ByteArray): String {
        return Base64.getEncoder().encodeToString(data)
    }
}
