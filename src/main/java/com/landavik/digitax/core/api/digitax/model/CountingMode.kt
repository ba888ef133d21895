/*
 * Decodes a counting-mode byte into an enum; any byte other than 0, 1 or 2 becomes Unknown rather
 * than throwing.
 */
package com.landavik.digitax.core.api.digitax.model

enum class CountingMode {
    WaitingTime,
    Distance,
    WaitingTimeAndDistance,
    Unknown;

    companion object {
        fun fromByte(b: Byte): CountingMode = when (b.toInt()) {
            0 -> WaitingTime
            1 -> Distance
            2 -> WaitingTimeAndDistance
            else -> Unknown
        }
    }
}
