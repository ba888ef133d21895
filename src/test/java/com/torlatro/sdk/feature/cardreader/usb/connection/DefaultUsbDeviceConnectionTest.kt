/*
 * Tests how a connection writes data to a USB reader, using fakes in place of the device and its
 * endpoints. The write helper builds a connection over the fakes and blocks until the write's
 * result is ready. The fake device records every buffer handed to bulkTransfer. The tests then
 * check how the data was split into packets, and when sending stops.
 */
package com.torlatro.sdk.feature.cardreader.usb.connection

import com.torlatro.sdk.feature.cardreader.usb.DataDirection
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceConnectionWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbEndpointWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbInterfaceWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A write to a USB reader goes out in packets of the endpoint's size, and a packet the device takes
 * only in part fails the write without sending the rest.
 */
@RunWith(RobolectricTestRunner::class)
class DefaultUsbDeviceConnectionTest {

    /**
     * The 64-byte packet size is what splits the 150-byte writes below into packets.
     */
    private class Endpoint(override val direction: DataDirection) : UsbEndpointWrapper {
        override val maxPacketSize = 64
    }

    private class Interface : UsbInterfaceWrapper {
        /**
         * Index 0 is the IN endpoint and index 1 the OUT endpoint, and the write helper passes
         * them in that order.
         */
        override val endpoints = listOf<UsbEndpointWrapper>(Endpoint(DataDirection.IN), Endpoint(DataDirection.OUT))
    }

    /** Takes each packet whole, except that [shortAt] (0-based) is taken one byte short. */
    private class Device(private val shortAt: Int = -1) : UsbDeviceConnectionWrapper {
        /**
         * Holds one entry per bulkTransfer call, in call order.
         */
        val packets = mutableListOf<ByteArray>()
        override fun claimInterface(usbInterface: UsbInterfaceWrapper) = true
        override fun releaseInterface(usbInterface: UsbInterfaceWrapper) = true
        override fun readWithUsbRequest(endpoint: UsbEndpointWrapper): ByteArray? = null
        override fun bulkTransfer(endpoint: UsbEndpointWrapper, buffer: ByteArray, timeout: Int): Int {
            packets += buffer
            // The packet's index is size - 1 after the add, so packet 0 is the first one; the
            // default of -1 never matches.
            return if (packets.size - 1 == shortAt) buffer.size - 1 else buffer.size
        }
        override fun close() {}
    }

    private fun write(device: Device, data: ByteArray): Boolean {
        val iface = Interface()
        val endpoints = ReadWriteEndpoints(iface, iface.endpoints[0], iface.endpoints[1])
        // runBlocking waits on await(), so the test reads the write's final result and not a
        // pending one.
        return runBlocking { DefaultUsbDeviceConnection(Dispatchers.Default, device, endpoints).write(data).await() }
    }

    @Test
    fun writeGoesOutInEndpointSizedPackets() {
        val device = Device()
        val data = ByteArray(150) { it.toByte() }

        assertTrue(write(device, data))
        // 150 bytes in 64-byte packets gives 64 + 64 + 22.
        assertEquals(listOf(64, 64, 22), device.packets.map { it.size })
        // Joining the packets in order rebuilds the input, so no byte is dropped, repeated or
        // reordered.
        assertArrayEquals(data, device.packets.reduce { a, b -> a + b })
    }

    @Test
    fun shortPacketFailsTheWriteAndStopsIt() {
        val device = Device(shortAt = 0)

        assertFalse(write(device, ByteArray(150)))
        // The first packet comes back one byte short, so no second packet is ever handed to the
        // device.
        assertEquals(1, device.packets.size)
    }
}
