/*
 * Implements CharacteristicsFactory by constructing the concrete characteristic class for each
 * kind and handing every one the same GattConnection and BuffersFactory. Kotlin overrides cannot
 * restate defaults, so an omitted mtu falls back to DEFAULT_WRITE_MTU only when the call is made
 * through the interface type.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.BuffersFactory

/**
 * One instance serves a whole connection, so all characteristics it creates share this gatt and
 * this buffers factory.
 */
internal class CharacteristicsFactoryImpl(
    private val gatt: GattConnection,
    private val factory: BuffersFactory
) : CharacteristicsFactory {

    override fun createReadable(characteristic: BluetoothGattCharacteristic): BleCharacteristic =
        ReadableBleCharacteristic(gatt, characteristic, factory)

    override fun createReadableWriteable(
        characteristic: BluetoothGattCharacteristic,
        mtu: Int
    ): BleCharacteristic = ReadableWritableBleCharacteristic(gatt, characteristic, factory, mtu)

    override fun createStreamable(
        characteristic: BluetoothGattCharacteristic,
        repeatLastValue: Boolean
    ): BleCharacteristic = StreamableBleCharacteristic(gatt, characteristic, factory, repeatLastValue)

    override fun createStreamableWritable(
        characteristic: BluetoothGattCharacteristic,
        repeatLastValue: Boolean,
        mtu: Int
    ): BleCharacteristic = StreamableWritableBleCharacteristic(gatt, characteristic, factory, repeatLastValue, mtu)

    override fun createWritable(
        characteristic: BluetoothGattCharacteristic,
        mtu: Int
    ): BleCharacteristic = WritableBleCharacteristic(gatt, characteristic, factory, mtu)
}
