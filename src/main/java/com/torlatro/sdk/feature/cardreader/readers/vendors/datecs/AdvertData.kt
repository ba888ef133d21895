/*
 * Reads a reader's colour and power state from the manufacturer data of a Bluetooth advertisement.
 * wrap takes the bytes under the first of two manufacturer IDs that is present, Nordic before
 * Goodix. It returns null when neither key is present or the stored value is null.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import android.util.SparseArray

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor

internal interface AdvertData {
    fun getColor(): ReaderColor
    fun getPowerState(): ReaderPowerState

    companion object {
        fun wrap(data: SparseArray<ByteArray?>): AdvertData? {
            val bytes = when {
                data.indexOfKey(NORDIC_SEMI_MANUFACTURER_ID) >= 0 -> data[NORDIC_SEMI_MANUFACTURER_ID]
                data.indexOfKey(GOODIX_MANUFACTURER_ID) >= 0 -> data[GOODIX_MANUFACTURER_ID]
                else -> null
            } ?: return null
            return AdvertDataImpl(bytes)
        }
    }
}
