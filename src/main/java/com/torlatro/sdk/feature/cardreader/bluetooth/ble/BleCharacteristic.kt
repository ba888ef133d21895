/*
 * Characteristic that accepts pushed values, errors and write-completion notices through its
 * deliver methods.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic

internal interface BleCharacteristic : Characteristic {

    fun deliverValue(value: ByteArray)

    fun deliverError(error: Throwable)

    fun deliverWriteFinished()
}
