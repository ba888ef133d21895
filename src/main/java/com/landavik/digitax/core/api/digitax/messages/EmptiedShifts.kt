/*
 * Message data under command SZ holding a list of UInt8 bucket values, each read by parse. A
 * bucket equal to zero counts as not emptied and any other value counts as emptied. The properties
 * and isBucketEmptied all apply that same test.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.toUInt8

import kotlinx.coroutines.runBlocking

data class EmptiedShifts(
    @ListOptions(size = 12, parseFn = "parse")
    val buckets: List<UInt8>
): TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "SZ"
        private const val TAG = "EmptiedShifts"
        private val NOT_EMPTIED: UInt8 = 0.toUInt8()

        /**
         * parse is not a suspend function, so runBlocking bridges to the suspending readUInt8 and
         * blocks until it returns.
         */
        fun parse(reader: BinaryReader, mapper: MessageMapper): UInt8 = runBlocking {
            UInt8(reader.readUInt8().toByte())
        }
    }

    /**
     * Also true for an empty list, since all() holds vacuously.
     */
    val isAllEmptied: Boolean
        get() = buckets.all { it != NOT_EMPTIED }

    // 1-based numbers of the buckets that are still not emptied
    val bucketsNotEmptied: List<Int>
        get() = buckets
            .mapIndexedNotNull { index, b -> if (b == NOT_EMPTIED) index + 1 else null }

    /**
     * Takes a zero-based index, unlike the one-based numbers from bucketsNotEmptied, so index 0
     * checks the bucket reported there as 1.
     */
    fun isBucketEmptied(index: Int): Boolean {
        if (index >= buckets.size) {
            throw IllegalArgumentException("Invalid shift bucket index $index")
        }
        return buckets[index] != NOT_EMPTIED
    }
}
