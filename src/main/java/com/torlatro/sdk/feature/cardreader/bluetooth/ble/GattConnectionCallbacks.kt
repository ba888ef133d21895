/*
 * Receives GATT events after GattCallbackWrapper has moved them onto the connection's handler
 * thread, except onMtuChanged, which arrives on the platform thread. Characteristics are
 * identified by their service plus UUID, and any argument may be null because the wrapper passes
 * platform values through unchecked.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.util.UUID

internal interface GattConnectionCallbacks {
    fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int)

    fun onCharacteristicChanged(
        service: BluetoothGattService?,
        characteristic: UUID?,
        value: ByteArray?
    )

    fun onCharacteristicRead(
        status: Int,
        service: BluetoothGattService?,
        characteristic: UUID?,
        value: ByteArray?
    )

    fun onCharacteristicWrite(
        status: Int,
        service: BluetoothGattService?,
        characteristic: UUID?,
        value: ByteArray?
    )

    fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int)

    fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int)

    fun onMtuChanged(mtu: Int, status: Int)
}
