package com.torlatro.sdk.commons

import java.security.SecureRandom
import java.util.UUID

/**
 * Makes time-based (version 1) UUIDs: the time in 100 ns steps since 1582-10-15, a clock sequence
 * and a node id. The node id is random (with the multicast bit set, as for ids that are not a
 * network address) and fixed for the process; each UUID's time is later than the last one's.
 */
object UUIDFactory {

    private const val GREGORIAN_OFFSET = 0x01B21DD213814000L

    private val random = SecureRandom()
    private val node: Long = (random.nextLong() and 0xFFFFFFFFFFFFL) or 0x010000000000L
    private val clockSequence: Long = random.nextInt(0x4000).toLong()
    private var lastTimestamp = 0L

    @JvmStatic
    @Synchronized
    fun createUUID1(): UUID {
        var timestamp = System.currentTimeMillis() * 10_000 + GREGORIAN_OFFSET
        if (timestamp <= lastTimestamp) timestamp = lastTimestamp + 1
        lastTimestamp = timestamp
        val mostSignificant = (timestamp and 0xFFFFFFFFL shl 32) or
            (timestamp ushr 32 and 0xFFFFL shl 16) or
            0x1000L or (timestamp ushr 48 and 0x0FFFL)
        val leastSignificant = (0x8000L or clockSequence shl 48) or node
        return UUID(mostSignificant, leastSignificant)
    }
}
