/*
 * Holds F4 Bluetooth settings and serialises them into a fixed 16-byte little-endian block.
 * toByteArray is the only output path, and the Disabled and Enabled presets cover the two common
 * cases.
 */
package com.landavik.digitax.core.api.digitax.model

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Object used to configure the F4 Bluetooth settings of the taximeter.
 * Default settings mean the Bluetooth is disabled.
 */
class F4Bluetooth(
    val source: Source = Source.None,
    val baudRate: BaudRate = BaudRate.Default,
    val port: Port = Port.Default,
    val enableBluetooth: Boolean = false,
    val taximeterIsMaster: Boolean = false,
    val blockTaximeterIfNotConnected: Boolean = false,
    val pairingRequireBlackKey: Boolean = false,
    val typePairingCodeOnDevice: Boolean = false,
    val allowPairingOnMultipleDevices: Boolean = false,
    val announceCarIdElseSerialId: Boolean = false,
    val pinCode: Int = 0,
    val searchDevicePrefix: ByteArray = ByteArray(6),
) {
    @Suppress("unused")
    enum class Source(
        val value: Byte,
    ) {
        None(0),
        External(1),
        Internal(2),
    }

    @Suppress("unused")
    enum class BaudRate(
        val value: Byte,
    ) {
        Default(0x00),
        Baud9600(0x02),
    }

    @Suppress("unused")
    enum class Port(
        val value: Byte,
    ) {
        Default(0x00),
        Com1(0x01),
        Com2(0x02),
        Com3(0x03),
    }

    companion object {
        /**
         * Disabled uses all defaults. Enabled sets only the Internal source and the enable bit, so
         * it serialises as 02 00 00 01 followed by twelve zero bytes.
         */
        val Disabled = F4Bluetooth()

        val Enabled = F4Bluetooth(source = Source.Internal, enableBluetooth = true)
    }

    fun toByteArray(): ByteArray {
        val buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)

        // Each boolean takes its own bit, from 0x01 up to 0x40, so the flags fit in one byte and
        // bit 0x80 is always clear.
        val flags =
            (if (enableBluetooth) 0x01 else 0x00) or
                (if (taximeterIsMaster) 0x02 else 0x00) or
                (if (blockTaximeterIfNotConnected) 0x04 else 0x00) or
                (if (pairingRequireBlackKey) 0x08 else 0x00) or
                (if (typePairingCodeOnDevice) 0x10 else 0x00) or
                (if (allowPairingOnMultipleDevices) 0x20 else 0x00) or
                (if (announceCarIdElseSerialId) 0x40 else 0x00)

        buffer.put(source.value)
        buffer.put(baudRate.value)
        buffer.put(port.value)
        buffer.put(flags.toByte())

        // The buffer is little-endian, so a pinCode of 1234 (0x04D2) is written as D2 04 00 00.
        buffer.putInt(pinCode)

        // The layout assumes six bytes. A longer prefix overflows the 16-byte buffer, and
        // ByteBuffer throws BufferOverflowException. A shorter prefix shifts the padding forward
        // and leaves zeros at the end.
        buffer.put(searchDevicePrefix)

        buffer.put(0x00)
        buffer.put(0x00)

        return buffer.array()
    }
}
