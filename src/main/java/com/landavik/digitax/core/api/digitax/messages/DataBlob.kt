/*
 * Wraps raw bytes received under its command code and can decode them as text with the printer
 * charset. It replaces the generated equality with a comparison of array contents.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

data class DataBlob(val data: ByteArray): TaximeterMessageData(COMMAND) {
    fun asString(): String = data.toString(DigitaxCharsets.DigitaxPrinter)

    /**
     * The generated data class version would compare the array by reference, so this override
     * makes two blobs with identical bytes equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DataBlob

        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Hashes the array contents so that it agrees with equals, and equal blobs land in the same
     * hash bucket.
     */
    override fun hashCode(): Int {
        return data.contentHashCode()
    }
    companion object {
        const val COMMAND = "RD"
    }
}
