/*
 * Encodes how urgent a reader software update is as an integer code from -1 to 2. deserialize
 * throws AssertionError for any other value.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

enum class ReaderSoftwareUpdate(private val value: Int) {
    Unknown(-1),
    UpToDate(0),
    Available(1),
    Necessary(2),
    ;

    fun serialize(): Int = value

    companion object {
        @JvmStatic
        fun deserialize(value: Int): ReaderSoftwareUpdate =
            ReaderSoftwareUpdate.values().firstOrNull { it.value == value }
                ?: throw AssertionError("Unknown ReaderSoftwareUpdate value $value")
    }
}
