/*
 * Maps a reader's PIN-bypass capability to and from a fixed integer code. deserialize throws
 * AssertionError for any code other than -1, 0 or 1.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

enum class PinByPassSupported(private val value: Int) {

    Unknown(-1),
    Supported(0),
    NotSupported(1),
    ;

    fun serialize(): Int = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int): PinByPassSupported =
            PinByPassSupported.values().firstOrNull { it.value == value }
                ?: throw AssertionError("Unknown PinByPassSupported value $value")
    }
}
