/*
 * Turns a command template into byte arrays. The template is an ordered list of blocks: literal
 * hex bytes and named placeholders of fixed width, whose byte total is summed once. parse reads
 * the template from JSON or plain hex. serialize and deserialize store the blocks in a binary
 * stream. builder returns a Builder that collects named values and writes every block in order
 * into one array of that total size; each placeholder needs a value before build.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONObject

internal class ParametrisedCommandImpl(
    private val blocks: List<CommandBlock>,
    override val hasChecksum: Boolean,
) : ParametrisedCommand {
    /**
     * Total command length in bytes; for blocks hex 00A4, placeholder of width 2 and hex FF it is
     * 2 + 2 + 1 = 5.
     */
    private val size: Int = blocks.sumOf {
        when (it) {
            is HexCommandBlock -> it.data.size
            is PlaceholderCommandBlock -> it.size
            else -> throw AssertionError("Unsupported command block ${it.javaClass.simpleName}")
        }
    }

    override fun builder() = Builder(hasChecksum)

    /**
     * Layout: checksum flag, block count as one byte, then per block a tag byte followed by either
     * a two-byte length and the raw bytes, or the placeholder name in modified UTF-8 and a
     * four-byte width; deserialize reads the same order back.
     */
    override fun serialize(stream: DataOutputStream) {
        stream.writeBoolean(hasChecksum)
        stream.writeByte(blocks.size)
        blocks.forEach {
            when (it) {
                is HexCommandBlock -> {
                    stream.writeByte(TAG_HEX)
                    stream.writeShort(it.data.size)
                    stream.write(it.data)
                }

                is PlaceholderCommandBlock -> {
                    stream.writeByte(TAG_PLACEHOLDER)
                    stream.writeUTF(it.name)
                    stream.writeInt(it.size)
                }

                else -> throw AssertionError("Unsupported command block ${it.javaClass.simpleName}")
            }
        }
    }

    sealed interface CommandBlock

    class HexCommandBlock(val data: ByteArray) : CommandBlock

    class PlaceholderCommandBlock(val name: String, val size: Int) : CommandBlock

    /**
     * Inner, so it reads the outer command's blocks and size; each Builder keeps its own parameter
     * map.
     */
    inner class Builder(override val hasChecksum: Boolean) : ParametrisedCommand.Builder {
        private val params = mutableMapOf<String, Any>()

        /**
         * Fills a zeroed array of the command size, advancing offset by each block's width so the
         * blocks lie back to back.
         */
        override fun build(): ByteArray {
            val result = ByteArray(this@ParametrisedCommandImpl.size)
            var offset = 0
            blocks.forEach {
                when (it) {
                    is HexCommandBlock -> {
                        it.data.copyInto(result, offset)
                        offset += it.data.size
                    }

                    is PlaceholderCommandBlock -> {
                        encodeParameter(it.name, result, offset, it.size)
                        offset += it.size
                    }

                    else -> throw AssertionError("Unsupported command block ${it.javaClass.simpleName}")
                }
            }
            return result
        }

        /**
         * Picks the encoder by the value's runtime type; an unset name raises IOException, and a
         * Byte writes only the first byte of its slot, leaving the rest zero.
         */
        fun encodeParameter(name: String, buffer: ByteArray, offset: Int, size: Int) {
            val value = params[name] ?: throw IOException("Value for $name parameter was not assigned")
            when (value) {
                is Byte -> encodeParameterValue(value, buffer, offset)
                is Int -> encodeParameterValue(value, buffer, offset, size)
                is Long -> encodeParameterValue(value, buffer, offset, size)
                is NumericSequence -> value.encode(buffer, offset, size)
                else -> throw AssertionError("Unsupported type ${value.javaClass.simpleName} for parameter value")
            }
        }

        fun encodeParameterValue(value: Byte, buffer: ByteArray, offset: Int) {
            buffer[offset] = value
        }

        /**
         * Writes big-endian from the slot end backwards, stopping after four bytes or at the slot
         * start: size 3 with 0x1234 gives 00 12 34, size 2 with 0x123456 keeps only 34 56, and
         * wider slots keep leading zeros.
         */
        fun encodeParameterValue(value: Int, buffer: ByteArray, offset: Int, size: Int) {
            var v = value
            var n = 0
            var o = size + offset
            while (n < Int.SIZE_BYTES) {
                if (--o < offset) {
                    return
                }
                buffer[o] = (v and 0xFF).toByte()
                v = v shr Byte.SIZE_BITS
                n++
            }
        }

        /**
         * Same scheme as the Int version, but with up to eight bytes.
         */
        fun encodeParameterValue(value: Long, buffer: ByteArray, offset: Int, size: Int) {
            var v = value
            var n = 0
            var o = size + offset
            while (n < Long.SIZE_BYTES) {
                if (--o < offset) {
                    return
                }
                buffer[o] = (v and 0xFF).toByte()
                v = v shr Byte.SIZE_BITS
                n++
            }
        }

        override fun param(name: String, value: Byte) = apply { params[name] = value }

        override fun param(name: String, value: Int) = apply { params[name] = value }

        override fun param(name: String, value: Long) = apply { params[name] = value }

        override fun param(name: String, value: NumericSequence) = apply { params[name] = value }
    }

    companion object {
        private const val TAG_HEX = 1
        private const val TAG_PLACEHOLDER = 2

        /**
         * Scans HEX with two states: outside brackets the text is hex, and inside it is a
         * placeholder name whose width is its FIXED_LENGTH from PARAMETERS halved, or 0 when
         * absent. For 00A4[P1]FF with FIXED_LENGTH 4 the blocks are hex 00A4, P1 of width 2 and
         * hex FF.
         */
        @JvmStatic
        fun parse(command: JSONObject): ParametrisedCommand {
            if (!command.has("HEX") || command.isNull("HEX")) {
                throw IOException("Mandatory field HEX does not exist in the command block")
            }
            val blocks = ArrayList<CommandBlock>()
            val string = command.getString("HEX")
            val params = command.optJSONObject("PARAMETERS")
            val hasChecksum = command.optBoolean("HAS_CHECKSUM", false)
            // s marks the start of the current segment, e the scanned character; state 0 means
            // outside brackets, 1 inside.
            var s = 0
            var e = 0
            var state = 0
            while (e < string.length) {
                when (state) {
                    0 -> if (string[e] == '[') {
                        if (s < e) blocks.add(HexCommandBlock(string.parseByteArrayString(s, e - s)))
                        s = e + 1
                        state = 1
                    }

                    1 -> if (string[e] == ']') {
                        // Empty brackets are rejected, because a placeholder needs a name.
                        if (s >= e) throw IOException("Syntax error in parametrized command")
                        val name = string.substring(s, e)
                        val param = params?.optJSONObject(name)
                        val length = param?.optInt("FIXED_LENGTH") ?: 0
                        blocks.add(PlaceholderCommandBlock(name, length / 2))
                        s = e + 1
                        state = 0
                    }
                }
                ++e
            }
            // Adds the hex after the last placeholder, only when the scan ended outside brackets.
            if (state == 0 && s < e) {
                blocks.add(HexCommandBlock(string.parseByteArrayString(s, e - s)))
            }
            return ParametrisedCommandImpl(blocks, hasChecksum)
        }

        /**
         * Wraps the whole hex string as one literal block, so build needs no parameters.
         */
        @JvmStatic
        fun parse(hex: String, hasChecksum: Boolean) =
            ParametrisedCommandImpl(listOf(HexCommandBlock(hex.parseByteArrayString())), hasChecksum)

        fun deserialize(input: DataInputStream): ParametrisedCommandImpl {
            val hasChecksum = input.readBoolean()
            // Read as unsigned to match the single count byte written by serialize.
            var blocksSize = input.readByte().toInt() and 0xFF
            val list = mutableListOf<CommandBlock>()
            while (--blocksSize >= 0) {
                when (val tag = input.readByte().toInt() and 0xFF) {
                    TAG_HEX -> {
                        // Length read as unsigned 16 bits, so 0 to 65535 bytes.
                        val data = ByteArray(input.readShort().toInt() and 0xFFFF)
                        input.readFully(data)
                        list.add(HexCommandBlock(data))
                    }

                    TAG_PLACEHOLDER -> {
                        val name = input.readUTF()
                        val size = input.readInt()
                        list.add(PlaceholderCommandBlock(name, size))
                    }

                    else -> throw IOException("Unsupported command tag $tag")
                }
            }
            return ParametrisedCommandImpl(list, hasChecksum)
        }
    }
}
