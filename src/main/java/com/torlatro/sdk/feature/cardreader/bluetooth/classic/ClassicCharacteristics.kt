/*
 * Gives each service UUID of a classic Bluetooth device a characteristic backed by one RFCOMM
 * connection. The connection is built lazily on the first reader or writer request and cached
 * until it is closed. A disconnected link state closes and drops it, so the next request opens a
 * new socket. Building, clearing and closing the cache all hold the characteristic object's own
 * monitor.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueReader
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import com.torlatro.sdk.feature.cardreader.bluetooth.LINK_STATE_DISCONNECTED
import com.torlatro.sdk.feature.cardreader.bluetooth.ReadableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.WritableCharacteristic
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth
import java.io.Closeable
import java.util.UUID

/**
 * An RFCOMM link to one service of a classic device, shared by the readers and writers taken
 * from it.
 */
internal interface Connection : Closeable {
    fun newReader(): CharacteristicValueReader
    fun newWriter(): CharacteristicValueWriter
}

/**
 * The single characteristic of a classic service: its RFCOMM stream, readable and writable.
 */
internal interface ClassicCharacteristic : ReadableCharacteristic, WritableCharacteristic {
    /**
     * Only LINK_STATE_DISCONNECTED has an effect; every other state leaves the cached connection
     * as it is.
     */
    fun onLinkStateChanged(state: Int)
}

internal interface CharacteristicsFactory {
    fun create(uuid: UUID): ClassicCharacteristic
}

/**
 * Opens one RFCOMM connection per characteristic on first use and again after the link dropped.
 */
@SuppressLint("MissingPermission")
internal class CharacteristicsFactoryImpl(
    private val device: BluetoothDevice,
    private val connectionLock: ConnectionLock,
    private val canTryConnect: () -> Boolean,
) : CharacteristicsFactory {

    override fun create(uuid: UUID): ClassicCharacteristic = object : ClassicCharacteristic {
        override val uuid: UUID = uuid
        // Null before the first reader or writer is asked for, after close, and after
        // ConnectionImpl runs the clearing callback passed to it.
        private var connection: Connection? = null

        // A new socket is created only when nothing is cached. The clearing lambda locks this same
        // object, as the @Synchronized methods do, so clearing cannot interleave with a build or a
        // close.
        @Synchronized
        private fun connection(): Connection = connection ?: ConnectionImpl(
            connectionLock,
            "${device.address}-$uuid",
            device.createRfcommSocketToServiceRecord(uuid),
            { Log.bluetooth.d("Connected to ${device.address} ($uuid)") },
            { synchronized(this) { connection = null } },
            canTryConnect,
            Log.bluetooth.get(device.address),
        ).also { connection = it }

        // Readers and writers of one characteristic share the same cached connection.
        override fun newReader(): CharacteristicValueReader = connection().newReader()

        override fun newWriter(): CharacteristicValueWriter = connection().newWriter()

        override fun onLinkStateChanged(state: Int) {
            if (state == LINK_STATE_DISCONNECTED) close()
        }

        // After this, the next newReader or newWriter builds a fresh ConnectionImpl on a new
        // socket.
        @Synchronized
        override fun close() {
            connection?.close()
            connection = null
        }
    }
}
