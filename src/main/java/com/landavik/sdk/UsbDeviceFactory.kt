/*
 * Opens a USB serial adapter through Android's UsbManager and wraps it as a DeviceConnection for
 * bulk reads and writes. connect lets the onGetDevice callback pick a device and opens it. If the
 * first open returns null, it asks permission through onPermissionRequest and tries once more. It
 * then passes the connection to create, which picks the first interface with both a bulk IN and a
 * bulk OUT endpoint. Building a DeviceConnection sends vendor control requests in a fixed order
 * (reset, DTR/RTS off, 9600 baud) and then claims the interface; the caller owns the result and
 * must call close.
 */
package com.landavik.sdk

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.IOException
import kotlin.math.abs

/**
 * usbManager supplies the device list and opens devices. onGetDevice chooses one device from the
 * attached list, or returns null to give up. onPermissionRequest may suspend and returns true when
 * opening should be retried.
 */
class UsbDeviceFactory(
    val usbManager: UsbManager,
    val onGetDevice: (devices: Collection<UsbDevice>) -> UsbDevice?,
    val onPermissionRequest: suspend (usbDevice: UsbDevice) -> Boolean,
) {
    /**
     * Owns an opened connection together with its claimed interface and the bulk IN/OUT endpoint
     * pair chosen by create.
     */
    class DeviceConnection internal constructor(
        private val conn: UsbDeviceConnection,
        private val iFace: UsbInterface,
        private val usbIn: UsbEndpoint,
        private val usbOut: UsbEndpoint,
    ) {
        /**
         * Any failing step throws out of the constructor; connect catches that and closes the raw
         * connection, so a half-configured device is never returned.
         */
        init {
            resetDevice(conn)
            setDeviceMode(conn)
            setBaudRate(conn, 9600)
            if (!conn.claimInterface(iFace, true)) {
                throw Taximeter.ConnectException.ConnectFailed()
            }
        }

        /**
         * Returns the bulkTransfer result: the number of bytes sent, or a negative value on
         * failure or timeout.
         */
        fun write(
            buffer: ByteArray,
            offset: Int,
            count: Int,
            timeout: Int = 1000,
        ): Int = conn.bulkTransfer(usbOut, buffer, offset, count, timeout)

        /**
         * Fills the buffer from index 0 with up to count bytes and returns the number received, or
         * a negative value on failure.
         */
        fun read(
            buffer: ByteArray,
            count: Int,
            timeout: Int = 1000,
        ): Int = conn.bulkTransfer(usbIn, buffer, count, timeout)

        /**
         * The interface is released before the connection that claimed it is closed.
         */
        fun close() {
            conn.releaseInterface(iFace)
            conn.close()
        }

        /**
         * Sends a zero-length vendor request with value RESET_ALL and index 1; any result other
         * than 0 throws.
         */
        private fun resetDevice(connection: UsbDeviceConnection) {
            val result =
                connection.controlTransfer(
                    REQTYPE_HOST_TO_DEVICE,
                    RESET_REQUEST,
                    RESET_ALL,
                    1,
                    null,
                    0,
                    USB_WRITE_TIMEOUT_MILLIS,
                )
            if (result != 0) {
                throw IOException("Reset failed: result=$result")
            }
        }

        /**
         * With the default arguments the value is 0x100 or 0x200 = 0x300, so both DTR and RTS are
         * sent disabled.
         */
        private fun setDeviceMode(
            connection: UsbDeviceConnection,
            dts: Boolean = false,
            rts: Boolean = false,
        ) {
            val result =
                connection.controlTransfer(
                    REQTYPE_HOST_TO_DEVICE,
                    MODEM_CONTROL_REQUEST,
                    (if (dts) MODEM_CONTROL_DTR_ENABLE else MODEM_CONTROL_DTR_DISABLE) or
                        (if (rts) MODEM_CONTROL_RTS_ENABLE else MODEM_CONTROL_RTS_DISABLE),
                    1,
                    null,
                    0,
                    USB_WRITE_TIMEOUT_MILLIS,
                )
            if (result != 0) {
                throw IOException("Init RTS,DTR failed: result=$result")
            }
        }

        @Throws(IOException::class)
        private fun setBaudRate(
            connection: UsbDeviceConnection,
            baudRate: Int,
        ) {
            // Every rate is derived from this 48 MHz base clock, divided by 2 × (8 × divisor +
            // fraction).
            val clockRate = 48000000

            var divisor: Int
            val fraction: Int
            val effectiveBaudRate: Int

            // The two fixed branches only pass the 3.1% check further down for requests near
            // 3,000,000 or 2,000,000; for example, 2,500,000 maps to 3,000,000 (20% off) and
            // throws.
            if (baudRate > 3500000) {
                throw UnsupportedOperationException("Baud rate to high")
            } else if (baudRate >= 2500000) {
                divisor = 0
                fraction = 0
                effectiveBaudRate = 3000000
            } else if (baudRate >= 1750000) {
                divisor = 1
                fraction = 0
                effectiveBaudRate = 2000000
            } else {
                // For 9600: 48000000 / 9600 + 1 = 5001, divisor = 5001 >> 4 = 312, fraction =
                // (5001 >> 1) & 7 = 2500 & 7 = 4.
                val divisor3 = clockRate / baudRate + 1
                divisor = divisor3 shr 4
                fraction = divisor3 shr 1 and 0x07
                // The divisor must fit in 14 bits, because bits 14 and 15 of value carry part of
                // the fraction.
                if (divisor > (1 shl 14) - 1) {
                    throw UnsupportedOperationException("Baud rate to low")
                }
                // Rounds the halved quotient; for 9600: 48000000 / (2496 + 4) = 19200, plus 1 then
                // >> 1 gives 9600.
                effectiveBaudRate = (clockRate / ((divisor shl 3) + fraction) + 1) shr 1
            }

            val baudrateError = abs(1.0 - effectiveBaudRate / baudRate.toDouble())
            // The limit is 3.1%, so the deviation shown in the message can read slightly above 3
            // and still pass.
            if (baudrateError >= 0.031) {
                val message = "Baud rate deviation %.1f%% is higher than allowed 3%%".format(baudrateError * 100)
                throw UnsupportedOperationException(message)
            }

            // The sub-divisor is split between bits 14-15 of value and bit 8 of index
            var indexHigh = 0
            // For the 9600 example, fraction 4 gives 312 | (1 << 14) = 0x4138, and index stays
            // 0x0001.
            val value: Int =
                when (fraction) {
                    0 -> divisor
                    1 -> divisor or (3 shl 14)
                    2 -> divisor or (2 shl 14)
                    3 -> {
                        indexHigh = 1
                        divisor
                    }
                    4 -> divisor or (1 shl 14)
                    5 -> {
                        indexHigh = 1
                        divisor or (1 shl 14)
                    }
                    6 -> {
                        indexHigh = 1
                        divisor or (2 shl 14)
                    }
                    7 -> {
                        indexHigh = 1
                        divisor or (3 shl 14)
                    }
                    else -> divisor
                }

            // Index bit 8 holds the remaining fraction bit; the low byte is always 1.
            val index = (indexHigh shl 8) or 1

            Log.d(
                "TAG",
                "baud rate=%d, effective=%d, error=%.1f%%, value=0x%04x, index=0x%04x, divisor=%d, subdivisor=%d".format(
                    baudRate,
                    effectiveBaudRate,
                    baudrateError * 100,
                    value,
                    index,
                    divisor,
                    fraction,
                ),
            )

            val result =
                connection.controlTransfer(
                    REQTYPE_HOST_TO_DEVICE,
                    SET_BAUD_RATE_REQUEST,
                    value,
                    index,
                    null,
                    0,
                    USB_WRITE_TIMEOUT_MILLIS,
                )
            if (result != 0) {
                throw IOException("Setting baudrate failed: result=$result")
            }
        }
    }

    /**
     * Returns null when no device is chosen, the device cannot be opened even after the permission
     * callback, or create finds no interface with a bulk IN and a bulk OUT endpoint.
     */
    suspend fun connect(): DeviceConnection? {
        val usbDevice = onGetDevice(usbManager.deviceList.values)
        if (usbDevice != null) {
            var connection: UsbDeviceConnection? = usbManager.openDevice(usbDevice)

            // A null result from openDevice triggers one permission request; if the callback
            // returns false, nothing is retried and null is returned.
            if (connection == null) {
                if (onPermissionRequest(usbDevice)) {
                    connection = usbManager.openDevice(usbDevice)
                }
            }

            if (connection != null) {
                val created =
                    try {
                        create(usbDevice, connection)
                    } catch (e: Exception) {
                        connection.close()
                        throw e
                    }
                // With no matching interface the raw connection would otherwise stay open with no
                // owner.
                if (created == null) {
                    connection.close()
                }
                return created
            }
        }
        return null
    }

    companion object {
        private const val GET_LATENCY_TIMER_REQUEST = 10
        private const val GET_MODEM_STATUS_REQUEST = 5
        private const val MODEM_CONTROL_DTR_DISABLE = 0x100
        private const val MODEM_CONTROL_DTR_ENABLE = 0x101
        private const val MODEM_CONTROL_REQUEST = 1
        private const val MODEM_CONTROL_RTS_DISABLE = 0x200
        private const val MODEM_CONTROL_RTS_ENABLE = 0x202
        private const val MODEM_STATUS_CD = 0x80
        private const val MODEM_STATUS_CTS = 0x10
        private const val MODEM_STATUS_DSR = 0x20
        private const val MODEM_STATUS_RI = 0x40
        /**
         * All requests here are vendor-type; the direction bit marks whether data flows to the
         * host or to the device.
         */
        private const val REQTYPE_DEVICE_TO_HOST = UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_IN
        private const val REQTYPE_HOST_TO_DEVICE = UsbConstants.USB_TYPE_VENDOR or UsbConstants.USB_DIR_OUT
        private const val RESET_ALL = 0
        private const val RESET_PURGE_RX = 1
        private const val RESET_PURGE_TX = 2
        private const val RESET_REQUEST = 0
        private const val SET_BAUD_RATE_REQUEST = 3
        private const val SET_DATA_REQUEST = 4
        private const val SET_LATENCY_TIMER_REQUEST = 9
        /**
         * Timeout shared by all control transfers, in milliseconds.
         */
        private const val USB_WRITE_TIMEOUT_MILLIS = 10000

        /**
         * Scans interfaces in index order and returns on the first one with both endpoints. It
         * leaves conn open when it returns null; connect closes it in that case.
         */
        fun create(
            device: UsbDevice,
            conn: UsbDeviceConnection,
        ): DeviceConnection? {
            for (index in 0 until (device.interfaceCount)) {
                var endpointIn: UsbEndpoint? = null
                var endpointOut: UsbEndpoint? = null
                val usbInterface = device.getInterface(index)

                // If an interface has several bulk endpoints in one direction, the last one
                // scanned is kept.
                for (functionIndex in 0 until (usbInterface.endpointCount)) {
                    val endpoint = usbInterface.getEndpoint(functionIndex)
                    if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        when (endpoint.direction) {
                            UsbConstants.USB_DIR_IN -> endpointIn = endpoint
                            UsbConstants.USB_DIR_OUT -> endpointOut = endpoint
                        }
                    }
                }

                if (endpointOut != null && endpointIn != null) {
                    return DeviceConnection(conn, usbInterface, endpointIn, endpointOut)
                }
            }
            return null
        }
    }
}
