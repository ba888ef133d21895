/*
 * Writes and reads the binary form of a named command: an unsigned 16-bit command count, then each
 * command's own serialized bytes, then a one-byte context length followed by its UTF-8 bytes,
 * where 0xFF means there is no context; deserialize reads these fields in the same order.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import androidx.annotation.Keep
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.jvm.JvmStatic

@Keep
internal class NamedCommandImpl(override val commands: List<ParametrisedCommand>, override val context: String?) :
    NamedCommand {
    @Throws(IOException::class)
    override fun serialize(stream: DataOutputStream) {
        stream.writeShort(commands.size)

        commands.forEach {
            it.serialize(stream)
        }

        context?.let {
            val context = it.toByteArray()
            stream.writeByte(context.size)
            stream.write(context)
        } ?: stream.writeByte(0xFF)
    }

    companion object {
        @Throws(IOException::class)
        @JvmStatic
        @Keep
        fun deserialize(input: DataInputStream) = NamedCommandImpl(
            ArrayList<ParametrisedCommand>().apply {
                // Masking with 0xFFFF reads the count as unsigned, so a stored short of -1 gives
                // 65535 commands, not a negative count.
                var count = 0xFFFF and input.readShort().toInt()

                while (--count >= 0) {
                    add(ParametrisedCommand.deserialize(input))
                }
            },
            (0xFF and input.readByte().toInt())
                .takeIf { it != 0xFF }
                ?.let { String(ByteArray(it).apply { input.readFully(this) }, Charsets.UTF_8) }
        )
    }
}
