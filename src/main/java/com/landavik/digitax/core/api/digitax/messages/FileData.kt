/*
 * Wraps a raw SD payload and reads it as a taximeter id, a transporter header, UTF-8 text or
 * tariff blocks. The tariff parser skips a 252-byte leading section and walks the rest as code,
 * block and value entries, merging them into one TariffBlock per derived block number. Equality
 * and hash use array content, because ByteArray compares by identity.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32

data class FileData(
    val data: ByteArray,
) : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "SD"
        private const val BLOCK_0_SIZE = 252
        private const val FULL_BLOCK_SIZE = 256
        private const val NUM_BLOCKS = 63
    }

    /**
     * Each conversion builds a fresh MessageMapper and a reader over the whole array, so calls
     * never share a read position.
     */
    suspend fun toTaximeterId() = MessageMapper().read(TaximeterId::class, BinaryReader(data), true)
    suspend fun toTransporterHeader() = MessageMapper().read(TransporterHeader::class, BinaryReader(data), true)
    suspend fun toText(): String = data.toString(Charsets.UTF_8)

    class TaximeterId(
        @Options(bytes = 4)
        val id: UInt32,
    )

    suspend fun parseTariffBlocks(): List<TariffBlock> {
        val blocks: MutableMap<Int, TariffBlock> = mutableMapOf()

        // A payload of exactly 252 bytes passes this check and yields an empty list.
        if (data.size < BLOCK_0_SIZE) {
            throw IllegalArgumentException("Error parsing tariff data, data incomplete")
        }

        // Entries: code byte, block byte, then a 1- or 2-byte little-endian value
        val bytes = data
            .drop(BLOCK_0_SIZE)
            .iterator()

        try {
            while (bytes.hasNext()) {
                val q = bytes.next().toUByte().toInt()
                // Zero code bytes are skipped one at a time without consuming a block byte.
                if (q == 0x00) continue

                if (!bytes.hasNext()) break
                val b = bytes.next().toUByte().toInt()
                // The key is the upper six bits minus one, so b = 0x08 gives (8 shr 2) - 1 = 1. A
                // new TariffBlock still stores the raw b.
                val blockNumber = (b shr 2) - 1

                if (bytes.hasNext()) {
                    // Listed codes take a two-byte little-endian value, so v1 = 0x34 and v2 = 0x12
                    // give 0x1234. Every other code takes one byte.
                    val value: Int = when (q) {
                        in 2..12,
                        0x15, 0x17, 0x19, 0x1b, 0x1c, 0x1d, 0x27,
                        0x188, 0x18a, 0x19b, 0x1a0, 0x1a1 -> {
                            // A truncated entry ends the loop and returns the blocks gathered so
                            // far instead of throwing.
                            if (!bytes.hasNext()) break

                            val v1 = bytes.next().toUByte().toInt()
                            if (!bytes.hasNext()) break

                            val v2 = bytes.next().toUByte().toInt()
                            (v2 shl 8) + v1
                        }
                        else -> {
                            bytes.next().toUByte().toInt()
                        }
                    }.also {
                        val binary = Integer.toBinaryString(b)
                        println("B$blockNumber $binary Q$q - Read ${if (q in (2..12) || listOf(0x15, 0x17, 0x19, 0x1b, 0x1c, 0x1d, 0x27, 0x188, 0x18a, 0x19b, 0x1a0, 0x1a1).contains(q)) "2 bytes: $it" else "1 byte: $it"}")
                    }

                    // Only codes 1, 2, 5 and 11 are kept. Each one sets a single field on the
                    // existing block through copy or starts a new block, and any other code is
                    // read and dropped.
                    blocks[blockNumber] = when (q) {
                        1 -> blocks[blockNumber]?.copy(km = value) ?: TariffBlock(blockNumber = b, km = value)
                        2 -> blocks[blockNumber]?.copy(hour = value) ?: TariffBlock(blockNumber = b, hour = value)
                        5 -> blocks[blockNumber]?.copy(start = value) ?: TariffBlock(blockNumber = b, start = value)
                        11 -> blocks[blockNumber]?.copy(number = value) ?: TariffBlock(blockNumber = b, number = value)
                        else -> continue
                    }
                }
            }
        } catch (e: NoSuchElementException) {
            throw IllegalArgumentException("Error parsing tariff data could not parse")
        }

        println("### BLOCKS ###")
        // Only blocks with a number are printed, but every collected block is returned.
        blocks.values.filter { it.number != null }.forEach { println(it) }

        return blocks.values.toList()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FileData

        if (!data.contentEquals(other.data)) return false

        return true
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }
}
