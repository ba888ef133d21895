/*
 * Carries the code, color, model, optional Bluetooth address and pairing channel for a direct
 * pairing.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

data class DirectPairData
internal constructor(
    val code: String,
    val color: Int,
    val model: ReaderModel,
    val bluetoothAddress: String?,
    val type: DirectPairType
        ) {

    val readerColor
        get(): ReaderColor {
            // Maps raw color: 0 White, 1 Black, anything else, such as 2, Unknown.
            return when (color) {
                0 -> ReaderColor.White
                1 -> ReaderColor.Black
                else -> ReaderColor.Unknown
            }
        }

}
