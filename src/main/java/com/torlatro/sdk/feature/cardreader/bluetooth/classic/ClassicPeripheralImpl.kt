/*
 * Implements a classic peripheral that builds its service list from the device's SDP UUIDs on
 * first use and drops that list when Bluetooth stops. Callers read description under a
 * ReentrantLock. During discovery the caller waits on servicesDiscovered, which is signalled
 * either by onServicesDiscovered or by a stop. An observer on the controller state runs on the
 * events loop. On Disabled or Stopped it clears the cached description, closes its services and
 * sets isStopped. On Working it clears isStopped again.
 */
package com.torlatro.sdk.feature.cardreader.bluetooth.classic

import android.bluetooth.BluetoothDevice
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothController
import com.torlatro.sdk.feature.cardreader.bluetooth.bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.BondingLock
import com.torlatro.sdk.feature.cardreader.bluetooth.Service
import com.torlatro.sdk.meta.BluetoothInfo
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class ClassicPeripheralImpl(
    controller: BluetoothController,
    private val bluetoothInfo: BluetoothInfo,
    private val device: BluetoothDevice,
    private val factory: ServiceFactory,
    private val bondingLock: BondingLock,
    private val discoveryTimeout: Long,
    private val discoveryTimeoutUnits: TimeUnit,
    loop: EventsLoop
) : ClassicPeripheral {

    /**
     * Null until the first successful discovery, and null again after a stop. It is volatile so
     * that the unlocked fast path in description sees values written under the lock.
     */
    @Volatile
    private var _description: DeviceDescription? = null

    private val lock = ReentrantLock()

    /**
     * Wakes a description read that is waiting for SDP results, whether results arrived or the
     * peripheral stopped.
     */
    private val servicesDiscovered = lock.newCondition()

    /**
     * While true, every description read throws IOException.
     */
    @Volatile
    private var isStopped = false

    override val address: String = device.address

    override val services: List<Service>
        get() = description.services

    override fun setOnShutdownCallback(callback: (() -> Unit)?) = throw RuntimeException("Not supported on classic bluetooth peripheral")

    init {
        controller.state.addObserver(object : StateObserver<Bluetooth.State> {
            override fun onNext(value: Bluetooth.State) {
                when (value) {
                    is Bluetooth.State.Disabled, is Bluetooth.State.Stopped -> lock.withLock {
                        val oldValue = _description
                        _description = null
                        isStopped = true

                        servicesDiscovered.signalAll()
                        oldValue
                    }?.services?.forEach {
                        it.close()
                    }
                    is Bluetooth.State.Working -> isStopped = false
                    else -> Unit
                }
            }
        }, loop)
    }

    /**
     * If the device is already bonded on entry, this returns AlreadyBonded without using the lock.
     * Otherwise it gives Bonded only when BondingLock finishes in time and the device then reports
     * BOND_BONDED. A timeout, a non-bonded end state or an IOException each give Failed.
     */
    override fun bond(timeout: Long, timeUnit: TimeUnit): BondResult {
        if (device.bondState == BluetoothDevice.BOND_BONDED) return BondResult.AlreadyBonded

        return try {
            if (bondingLock.bond(timeout, timeUnit)) {
                if (device.bondState == BluetoothDevice.BOND_BONDED) BondResult.Bonded
                else BondResult.Failed
            } else {
                Log.bluetooth.e("Timeout reached while bonding to ${device.address}")
                BondResult.Failed
            }
        } catch (e: IOException) {
            Log.bluetooth.e("Bonding to ${device.address} failed", e)
            BondResult.Failed
        }
    }

    val description: DeviceDescription
        get() {
            // These checks and the cache read run first without the lock. They are repeated under
            // the lock because another thread may have stopped the peripheral, lost the bond or
            // finished discovery in between.
            if (isStopped) throw IOException("Peripheral is stopped")
            if (isNotBonded) throw DeviceIsNotBondedException()

            _description?.also { return it }

            return lock.withLock {
                if (isStopped) throw IOException("Peripheral is stopped")
                if (isNotBonded) throw DeviceIsNotBondedException()
                _description?.also { return it }

                // If the device already has cached UUIDs, SDP is skipped. With none,
                // fetchUuidsWithSdp starts and the thread waits up to discoveryTimeout (30 seconds
                // by default), throwing IOException if no signal arrives.
                val knownUuids = device.uuids
                if (knownUuids.isNullOrEmpty()) {
                    device.fetchUuidsWithSdp()
                    if (!servicesDiscovered.await(discoveryTimeout, discoveryTimeoutUnits)) {
                        throw IOException("Can't discover services from ${device.name}")
                    }
                    if (isStopped) throw IOException("Peripheral is stopped")
                }

                _description?.also { return it }
                // Null UUIDs after the wait mean SDP gave nothing back. Otherwise one service per
                // UUID is created through the factory and cached.
                DeviceDescription((device.uuids
                        ?: throw IOException("SDP request timeout. Most probably device is unreachable.")).map { uuid -> factory.create(uuid.uuid) }.toList()).also { _description = it }
            }
        }

    /**
     * This is true only while Bluetooth is enabled; with the adapter off it is false whatever the
     * bond state.
     */
    val isNotBonded: Boolean
        get() = bluetoothInfo.isEnabled && device.bondState != BluetoothDevice.BOND_BONDED

    /**
     * Changes are forwarded only after a description is cached; before discovery or after a stop
     * they are dropped.
     */
    override fun onLinkStateChanged(state: Int) = _description?.services?.forEach {
        it.onLinkStateChanged(state)
    } ?: Unit

    /**
     * The lock must be held here because signalAll on a Condition requires its owning lock.
     */
    override fun onServicesDiscovered() = lock.withLock { servicesDiscovered.signalAll() }

    class DeviceDescription(val services: List<ClassicService>)
}
