package com.torlatro.sdk.feature.cardreader.bluetooth

import java.io.IOException

/**
 * Represents writable characteristic
 */
internal interface WritableCharacteristic : Characteristic {
    /**
     * Creates an instance of [CharacteristicValueWriter] for writing commands to reader.
     */
    @Throws(IOException::class)
    fun newWriter(): CharacteristicValueWriter
}
