/*
 * Looks up terminal devices by address, first in an in-memory map keyed by address and then among
 * the adapter's bonded devices passed through the mapper. Single lookups and bonded scans both add
 * mapped devices to that same map, and nothing here removes entries. As a result, a scan also
 * returns devices cached by earlier scans or lookups. The scan is deferred until subscription and
 * runs on the IO scheduler.
 */
package com.obdatra.sdk.core.internal.terminal.device

import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.DeviceAdapter
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.internal.operators.observable.ObservableFromCallable

class DeviceScanner(
    private val adapter: DeviceAdapter,
    private val mapper: DeviceMapper,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger
) {

    init {
        logger.log(TAG, "Initialized")
    }

    private val terminalDevices = hashMapOf<String, TerminalDevice>()

    /**
     * A cached device wins. On a miss, the bonded device is mapped and cached. Null comes back
     * when the address isn't bonded or the mapper returns null.
     */
    fun getTerminalDevice(deviceAddress: String): TerminalDevice? {
        val device = terminalDevices[deviceAddress]
        if (device != null) {
            logger.log(TAG, "Cached terminal device found: ${device.address}")
            return device
        }

        val bondedDevice = adapter.getBondedDevice(deviceAddress)
        if (bondedDevice != null) {
            val mappedDevice = mapper.map(bondedDevice)
            if (mappedDevice != null) {
                cacheTerminalDevice(mappedDevice)

                return mappedDevice
            }
        }

        return null
    }

    fun isBluetoothEnabled(): Boolean {
        return adapter.isBluetoothEnabled()
    }

    /**
     * The first device cached for an address stays. A later device with the same address is
     * ignored, not swapped in.
     */
    fun cacheTerminalDevice(device: TerminalDevice) {
        if (!terminalDevices.containsKey(device.address)) {
            logger.log(TAG, "Cached terminal device successfully")
            terminalDevices[device.address] = device
        }
    }

    fun getBondedDevices(): Observable<List<TerminalDevice>> = ObservableFromCallable {
            logger.log(TAG, "Scan for bonded devices")

            adapter.getBondedDevices()
                .mapNotNull { mapper.map(it) }
                .forEach { cacheTerminalDevice(it) }

            // This returns the whole map, not only the devices bonded now.
            terminalDevices.values.toList()
        }
        .subscribeOn(schedulerProvider.io())

    companion object {
        private const val TAG = "DeviceScanner"
    }
}
