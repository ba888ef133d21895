/*
 * Opens and configures a USB serial adapter through Android's USB host API, using vendor control
 * requests. connect opens the device and then, in this order, resets it, sets both modem lines low
 * and sets 9600 baud. It then claims the interface and hands back the open connection. If any step
 * throws, the connection is closed before the error is rethrown, so a caller only ever holds a
 * fully configured connection. setBaudRate turns a baud rate into the divisor fields the device
 * expects. The request codes and values live in the companion object.
 */
package com.landavik.sdk

import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Log

import java.io.IOException

class AndroidCableConnectionFactory(val context: Context) {

    /**
     * Groups the handles needed to reach one device; connect uses the manager, the device and the
     * interface.
     */
    class SerialDevice(
        val usbManager: UsbManager,
        val usbDevice: UsbDevice,
        val iFace: UsbInterface,
        val usbIn: UsbEndpoint,
        val usbOut: UsbEndpoint
    ) {
        /**
         * The caller owns the returned connection and must close it; each call opens a new
         * connection.
         */
        fun connect(): UsbDeviceConnection {
            // openDevice returns null when the device cannot be opened, for example without USB
            // permission, and the !! then throws NullPointerException.
            val usbDevCon = usbManager.openDevice(usbDevice)!!
            try {
                // reset device
                resetDevice(usbDevCon)
                // setup device
                setDeviceMode(usbDevCon)
                setBaudRate(usbDevCon, 9600)
                // With force set to true, claimInterface detaches any kernel driver holding the
                // interface; a false result raises ConnectFailed.
                if (!usbDevCon.claimInterface(iFace, true)) {
                    throw Taximeter.ConnectException.ConnectFailed()
                }
            } catch (e: Throwable) {
                usbDevCon.close()
                throw e
            }
            return usbDevCon
        }

        private fun resetDevice(usbDevCon: UsbDeviceConnection) {
            // controlTransfer returns the number of bytes moved, or a negative number on failure;
            // with a zero-length transfer, only 0 counts as success.
            val result = usbDevCon.controlTransfer(
                REQTYPE_HOST_TO_DEVICE,//requestType
                RESET_REQUEST,//request
                RESET_ALL,//value
                1,//index
                null, //bytes
                0,//length
                USB_WRITE_TIMEOUT_MILLIS
            )
            if (result != 0)
                throw IOException("Reset failed: result=$result")
        }

        private fun setDeviceMode(
            usbDevCon: UsbDeviceConnection, dts: Boolean = false, rts: Boolean = false
        ) {
            // Each line constant sets a fixed bit in the high byte, and its ENABLE form also sets
            // the matching low bit; with both defaults false the value is 0x0100 or 0x0200 =
            // 0x0300.
            val result = usbDevCon.controlTransfer(
                REQTYPE_HOST_TO_DEVICE, //requestType
                MODEM_CONTROL_REQUEST, //request
                (if (dts) MODEM_CONTROL_DTR_ENABLE else MODEM_CONTROL_DTR_DISABLE) or (if (rts) MODEM_CONTROL_RTS_ENABLE else MODEM_CONTROL_RTS_DISABLE),
                1, //index
                null, //bytes
                0, //length
                USB_WRITE_TIMEOUT_MILLIS
            )
            if (result != 0)
                throw IOException("Init RTS,DTR failed: result=$result")
        }

        private fun setBaudRate(usbDevCon: UsbDeviceConnection, baudRate: Int) {
            // Rates above 3,500,000 are refused; 2,500,000 and up map to 3,000,000, and 1,750,000
            // and up map to 2,000,000.
            if (baudRate > 3500000) throw UnsupportedOperationException("Baud rate to high")

            var divisor: Int
            var effectiveBaudRate: Int
            var subdivisor: Int
            when {
                baudRate >= 2500000 -> {
                    divisor = 0
                    subdivisor = 0
                    effectiveBaudRate = 3000000
                }
                baudRate >= 1750000 -> {
                    divisor = 1
                    subdivisor = 0
                    effectiveBaudRate = 2000000
                }
                else -> {
                    // Worked example for 9600: 48000000/9600+1 = 5001, subdivisor = (5001 shr 1)
                    // and 7 = 4, divisor = 5001 shr 4 = 312, and the effective rate =
                    // (48000000/2500+1) shr 1 = 9600.
                    divisor = 48000000 / baudRate + 1
                    subdivisor = divisor shr 1 and 7
                    divisor = divisor shr 4
                    // The divisor must fit in 14 bits, because bits 14 and 15 of value carry part
                    // of the subdivisor.
                    if (divisor > 16383) throw UnsupportedOperationException("Baud rate to low")
                    effectiveBaudRate = (48000000 / ((divisor shl 3) + subdivisor) + 1) shr 1
                }
            }
            // This is the relative error; a deviation of 3.1% or more throws.
            val baudrateError = Math.abs(1.0 - effectiveBaudRate.toDouble() / baudRate)
            if (baudrateError >= 3.1e-2) throw UnsupportedOperationException(
                String.format(
                    "Baud rate deviation %.1f%% is higher than allowed 3%%", 100 * baudrateError
                )
            )

            // the subdivisor is encoded in the upper bits of value and in index
            var value = divisor
            var index = 0
            // The three subdivisor bits are split between bits 14–15 of value and one bit of
            // index, using the mapping below rather than the plain binary of subdivisor; for 9600,
            // subdivisor 4 gives value 312 or 0x4000 = 0x4138.
            when (subdivisor) {
                0 -> {}
                1 -> value = value or 0xc000
                2 -> value = value or 0x8000
                3 -> index = 1
                4 -> value = value or 0x4000
                5 -> {
                    value = value or 0x4000
                    index = 1
                }
                6 -> {
                    value = value or 0x8000
                    index = 1
                }
                7 -> {
                    value = value or 0xc000
                    index = 1
                }
            }
            // The subdivisor bit moves to the high byte, and the low byte stays 1, matching the
            // index of the other requests; for 9600 this gives 0x0001.
            index = index shl 8 or 1
            Log.d(
                "TAG",
                String.format(
                    "baud rate=%d, effective=%d, error=%.1f%%, value=0x%04x, index=0x%04x, divisor=%d, subdivisor=%d",
                    baudRate,
                    effectiveBaudRate,
                    baudrateError * 100,
                    value,
                    index,
                    divisor,
                    subdivisor
                )
            )

            val result = usbDevCon.controlTransfer(
                REQTYPE_HOST_TO_DEVICE,//requestType
                SET_BAUD_RATE_REQUEST,//request
                value,//value
                index,//index
                null, //bytes
                0,//length
                USB_WRITE_TIMEOUT_MILLIS
            )
            if (result != 0)
                throw IOException("Setting baudrate failed: result=$result")
        }
    }

    companion object {
        /**
         * 0x40 is a vendor-type, host-to-device request type in the USB setup packet.
         */
        private const val REQTYPE_HOST_TO_DEVICE = 0x40

        private const val REQTYPE_DEVICE_TO_HOST = 0xc0
        private const val RESET_REQUEST = 0
        private const val MODEM_CONTROL_REQUEST = 1
        private const val SET_BAUD_RATE_REQUEST = 3
        private const val SET_DATA_REQUEST = 4
        private const val GET_MODEM_STATUS_REQUEST = 5
        private const val SET_LATENCY_TIMER_REQUEST = 9
        private const val GET_LATENCY_TIMER_REQUEST = 10

        /**
         * Each control transfer waits at most 10 seconds.
         */
        private const val USB_WRITE_TIMEOUT_MILLIS = 10000

        /*
   * MODEM_CONTROL_REQUEST
   */
        private const val MODEM_CONTROL_DTR_ENABLE = 0x0101
        private const val MODEM_CONTROL_DTR_DISABLE = 0x0100
        private const val MODEM_CONTROL_RTS_ENABLE = 0x0202
        private const val MODEM_CONTROL_RTS_DISABLE = 0x0200

        /*
   * GET_MODEM_STATUS_REQUEST
   */
        private const val MODEM_STATUS_CTS = 0x10
        private const val MODEM_STATUS_DSR = 0x20
        private const val MODEM_STATUS_RI = 0x40
        private const val MODEM_STATUS_CD = 0x80

        /*
   * RESET_REQUEST
   */
        private const val RESET_ALL = 0
        private const val RESET_PURGE_RX = 1
        private const val RESET_PURGE_TX = 2
    }
}
