/*
 * Declares one creation method per characteristic kind, each returning a BleCharacteristic.
 * Write-capable kinds take an mtu that defaults to DEFAULT_WRITE_MTU when the caller omits it, and
 * the streaming kinds take a flag saying whether the last value is repeated.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic

internal interface CharacteristicsFactory {

    fun createReadable(characteristic: BluetoothGattCharacteristic) : BleCharacteristic

    fun createReadableWriteable(
        characteristic: BluetoothGattCharacteristic,
        mtu: Int = DEFAULT_WRITE_MTU
    )
            : BleCharacteristic

    fun createStreamable(
        characteristic: BluetoothGattCharacteristic,
        repeatLastValue: Boolean
    )
            : BleCharacteristic

    fun createStreamableWritable(
        characteristic: BluetoothGattCharacteristic,
        repeatLastValue: Boolean,
        mtu: Int = DEFAULT_WRITE_MTU
    )
            : BleCharacteristic

    fun createWritable(characteristic: BluetoothGattCharacteristic, mtu: Int = DEFAULT_WRITE_MTU)
            : BleCharacteristic
}
