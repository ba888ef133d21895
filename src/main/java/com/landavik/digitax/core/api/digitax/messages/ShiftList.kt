/*
 * Holds twelve UInt32 buckets for command SO. create fills them from any number of arguments, and
 * toList returns them in order.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32

class ShiftList(
        val bucket1: UInt32,
        val bucket2: UInt32,
        val bucket3: UInt32,
        val bucket4: UInt32,
        val bucket5: UInt32,
        val bucket6: UInt32,
        val bucket7: UInt32,
        val bucket8: UInt32,
        val bucket9: UInt32,
        val bucket10: UInt32,
        val bucket11: UInt32,
        val bucket12: UInt32
) : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "SO"

        /**
         * Slots past the last argument become UInt32(0) and arguments past the twelfth are
         * ignored, so create(a, b) sets bucket1 = a and bucket2 = b and leaves the other ten at 0,
         * while create() gives all zeros.
         */
        fun create(vararg buckets: UInt32) = ShiftList(
                if (buckets.indices.contains(0)) buckets[0] else UInt32(0),
                if (buckets.indices.contains(1)) buckets[1] else UInt32(0),
                if (buckets.indices.contains(2)) buckets[2] else UInt32(0),
                if (buckets.indices.contains(3)) buckets[3] else UInt32(0),
                if (buckets.indices.contains(4)) buckets[4] else UInt32(0),
                if (buckets.indices.contains(5)) buckets[5] else UInt32(0),
                if (buckets.indices.contains(6)) buckets[6] else UInt32(0),
                if (buckets.indices.contains(7)) buckets[7] else UInt32(0),
                if (buckets.indices.contains(8)) buckets[8] else UInt32(0),
                if (buckets.indices.contains(9)) buckets[9] else UInt32(0),
                if (buckets.indices.contains(10)) buckets[10] else UInt32(0),
                if (buckets.indices.contains(11)) buckets[11] else UInt32(0)
        )
    }

    /**
     * Always returns exactly twelve elements with bucket1 first, so index i holds bucket i + 1.
     */
    fun toList(): List<UInt32> =
            listOf(bucket1, bucket2, bucket3, bucket4, bucket5, bucket6, bucket7, bucket8, bucket9, bucket10, bucket11, bucket12)
}
