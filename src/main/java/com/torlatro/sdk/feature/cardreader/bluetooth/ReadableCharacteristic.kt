/*
 * A characteristic that can open a value reader and throws IOException if opening fails.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException

internal interface ReadableCharacteristic: Characteristic {
    @Throws(IOException::class)
    fun newReader(): CharacteristicValueReader
}
