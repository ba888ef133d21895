/*
 * Adapts the platform BluetoothGattCallback, which Android invokes on its own binder threads, to
 * GattConnectionCallbacks. Each event is logged and then posted to the given handler, so the
 * receiver handles it on that handler's thread in posting order. Platform objects are passed
 * through as nullable, just as the platform hands them over. The one exception is onMtuChanged,
 * which is forwarded at once on the calling thread.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Handler
import com.torlatro.sdk.commons.util.Log

internal class GattCallbackWrapper(
    private val handler: Handler,
    private val callback: GattConnectionCallbacks
) : BluetoothGattCallback() {

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        Log.bluetoothGattWrapper.d(
            "Characteristic changed: ${characteristic?.uuid} device: ${gatt?.device?.address}"
        )
        // Read before posting, since the legacy callback exposes the value only through the shared
        // characteristic object, which later traffic can overwrite before the posted task runs.
        val value = characteristic?.value
        handler.post { callback.onCharacteristicChanged(characteristic?.service, characteristic?.uuid, value) }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        Log.bluetoothGattWrapper.d(
            "Characteristic read: ${characteristic?.uuid} device: ${gatt?.device?.address}"
        )
        val value = characteristic?.value
        handler.post { callback.onCharacteristicRead(status, characteristic?.service, characteristic?.uuid, value) }
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // Writes are forwarded without logging, with the value captured for the same reason as
        // above.
        val value = characteristic?.value
        handler.post { callback.onCharacteristicWrite(status, characteristic?.service, characteristic?.uuid, value) }
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        Log.bluetoothGattWrapper.d("New connection state for [${gatt?.device?.address}] state: $newState, status $status")
        handler.post { callback.onConnectionStateChange(gatt, status, newState) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        Log.bluetoothGattWrapper.d(
            "Descriptor updated: ${descriptor?.uuid} device: ${gatt?.device?.address}"
        )
        handler.post { callback.onDescriptorWrite(gatt, descriptor, status) }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, mtu: Int, status: Int) {
        Log.bluetoothGattWrapper.d(
            "Mtu changed: $mtu status: $status device: ${gatt?.device?.address}"
        )
        // Not posted, so the receiver runs on the platform thread and may run before events posted
        // earlier that are still queued.
        callback.onMtuChanged(mtu, status)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        Log.bluetoothGattWrapper.d(
            "Services discovered: $status device: ${gatt?.device?.address}"
        )
        handler.post { callback.onServicesDiscovered(gatt, status) }
    }

    /**
     * Overload carrying the value as a parameter, used by newer platform versions; it forwards to
     * the same callback, so the receiver sees one shape for both variants.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        Log.bluetoothGattWrapper.d(
            "Characteristic changed v2: ${characteristic.uuid} device: ${gatt.device?.address}"
        )
        handler.post { callback.onCharacteristicChanged(characteristic.service, characteristic.uuid, value) }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        Log.bluetoothGattWrapper.d(
            "Characteristic read v2: ${characteristic.uuid} device: ${gatt.device?.address}"
        )
        handler.post { callback.onCharacteristicRead(status, characteristic.service, characteristic.uuid, value) }
    }
}
