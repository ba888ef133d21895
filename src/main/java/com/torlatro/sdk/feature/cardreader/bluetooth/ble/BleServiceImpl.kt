/*
 * Wraps one discovered GATT service and turns each of its characteristics into a BleCharacteristic
 * chosen by its property bits, building that list once at construction. Values, errors and write
 * completions for the service are routed by characteristic UUID to the matching wrapper, and close
 * closes every wrapper.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import com.torlatro.sdk.feature.cardreader.bluetooth.Characteristic
import java.util.UUID

internal class BleServiceImpl(
    service: BluetoothGattService,
    private val factory: CharacteristicsFactory,
    private val mtu: Int
) : BleService {

    override val uuid: UUID = service.uuid

    /**
     * Built eagerly by toList, so every factory call happens in the constructor and later reads
     * see the same objects; characteristics matching no branch are dropped.
     */
    private val _characteristics = service.characteristics.asSequence().mapNotNull {
        // Only characteristics without indication repeat their last value
        val defaultRepeat = (it.properties and PROPERTY_INDICATE) == 0
        // Branches are tried top to bottom and the first match wins, so wider masks come before
        // the masks they contain; for example WRITE|NOTIFY|READ reaches createStreamableWritable
        // before the NOTIFY|READ branch is checked.
        when {
            it.properties.isSet(PROPERTY_WRITE or PROPERTY_NOTIFY or PROPERTY_READ) ->
                factory.createStreamableWritable(it, defaultRepeat, mtu)
            it.properties.isSet(PROPERTY_NOTIFY or PROPERTY_READ) ->
                factory.createStreamable(it, defaultRepeat)
            it.properties.isSet(PROPERTY_READ or PROPERTY_WRITE) ->
                factory.createReadableWriteable(it, mtu)
            it.properties.isSet(PROPERTY_WRITE) ->
                factory.createWritable(it, mtu)
            it.properties.isSet(PROPERTY_READ) ->
                factory.createReadable(it)
            else -> null
        }
    }.toList()

    override val characteristics: List<Characteristic> get() = _characteristics

    override fun close() {
        _characteristics.forEach { it.close() }
    }

    override fun deliverError(uuid: UUID, error: Throwable) {
        // Only the first wrapper with this UUID gets the error, and an unknown UUID is ignored
        // without notice; the value and write-finished routes below behave the same way.
        _characteristics.firstOrNull { it.uuid == uuid }
            ?.deliverError(error)
    }

    override fun deliverValue(uuid: UUID, value: ByteArray) {
        _characteristics.firstOrNull { it.uuid == uuid }
            ?.deliverValue(value)
    }

    override fun deliverWriteFinished(uuid: UUID) {
        _characteristics.firstOrNull { it.uuid == uuid }
            ?.deliverWriteFinished()
    }
}
