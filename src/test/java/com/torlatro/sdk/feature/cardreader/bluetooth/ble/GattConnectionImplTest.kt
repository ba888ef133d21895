/*
 * Drives a GATT connection over a Robolectric shadow link by calling the connection's callback
 * methods directly. An executor runs each GATT operation and each posted block on the calling
 * thread, and a lock grants every request and counts its releases. The first test builds one
 * primary service holding one notifying, readable characteristic. It brings the connection up and
 * through service discovery, opens a reader, then reports the descriptor write as failed. The
 * second test shuts the connection down first and only afterwards reports the link as connected.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.torlatro.sdk.feature.cardreader.bluetooth.ConnectionLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * A GATT connection driven by plain calls of its callbacks, with GATT operations run at once: a
 * failed notification switch fails the characteristic's readers, and a connection shut down before
 * the link came up releases its lock and closes the link that comes up later.
 */
@RunWith(RobolectricTestRunner::class)
class GattConnectionImplTest {

    /**
     * Runs every operation and posted block inline, so a callback's effects are already in place
     * when the call returns and no test has to wait; done does nothing.
     */
    private object AtOnce : GattExecutor {
        override fun execute(operation: () -> Unit) = operation()
        override fun done() = Unit
        override fun post(block: () -> Unit) = block()
    }

    /**
     * Grants every lock request at once and counts unlock calls; the shutdown test expects exactly
     * one.
     */
    private class CountingLock : ConnectionLock {
        var unlocks = 0
        override fun lock(tag: String, timeout: Long, timeUnit: TimeUnit) = true
        override fun unlock() { unlocks++ }
    }

    private val lock = CountingLock()
    private val connection = GattConnectionImpl("00:11:22:33:44:55", AtOnce, lock, ServicesFactoryImpl(), false)
    /**
     * A shadow gatt for the same device address the connection was built with.
     */
    private val gatt: BluetoothGatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"))

    /**
     * The timeout fails the test instead of hanging the run if the read never returns.
     */
    @Test(timeout = 10_000)
    fun aFailedNotificationSwitchFailsTheReader() {
        val characteristic = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ, 0)
        // The characteristic's only descriptor; its write is reported as failed further down.
        val descriptor = BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
        characteristic.addDescriptor(descriptor)
        val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {})
        // The link is reported up first and discovery done second, so the connection builds its
        // services from the shadow's single service.
        connection.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        connection.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)

        // The reader is opened before the failure is reported, so the failed descriptor write has
        // to reach a reader that already exists.
        val reader = (connection.services.single().characteristics.single() as StreamableBleCharacteristic).newReader()
        connection.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_FAILURE)

        assertThrows(IOException::class.java) { reader.read() }
    }

    @Test
    fun aConnectionDisabledBeforeTheLinkCameUpIsReleasedAndClosed() {
        // Counts calls to the shutdown callback; one is expected.
        var shutdowns = 0
        connection.setOnShutdownCallback { shutdowns++ }

        // Shut down before any connection state arrives, so the STATE_CONNECTED reported next
        // belongs to a link that came up too late.
        connection.disable()
        connection.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)

        assertEquals(1, lock.unlocks)
        assertEquals(1, shutdowns)
        assertTrue(shadowOf(gatt).isClosed)
    }
}
