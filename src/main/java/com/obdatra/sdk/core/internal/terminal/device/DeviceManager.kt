/*
 * Looks up, stores and clears the Bluetooth terminal chosen as the default. Lookups wrap
 * deviceStore and deviceScanner calls in lazy Observables that sort each outcome into a
 * DeviceStoreResult. Removal clears the terminal's settings row, its token and the stored address
 * on the io scheduler. deviceStore holds the default address, which getDefaultDevice reads,
 * setDefaultDevice writes and removeDevice blanks.
 */
package com.obdatra.sdk.core.internal.terminal.device

import com.obdatra.sdk.core.internal.InternalReasonCode
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.ext.reportException
import com.obdatra.sdk.core.internal.ext.toPath
import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.result.DeviceStoreResult
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

class DeviceManager(
    private val deviceScanner: DeviceScanner,
    private val deviceStore: Store<DeviceStore.Load>,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger
) {
    private val logTag = "DeviceManager"

    /**
     * Passes straight through to the scanner, with no Bluetooth check and no scheduler.
     */
    fun getBondedDevices(): Observable<List<TerminalDevice>> = deviceScanner.getBondedDevices()

    /**
     * Runs on the subscriber's thread, since no scheduler is set here. Bluetooth being off takes
     * priority over any stored address. When a lookup returns null, Bluetooth is checked again, so
     * a radio switched off between the two calls reports BluetoothDisabled. Example: an address is
     * stored, Bluetooth is on, the lookup returns null and Bluetooth is still on, so the result is
     * DefaultDeviceNotFound.
     */
    fun getDefaultDevice(): Observable<DeviceStoreResult> {
        return Observable.fromCallable {
            // The store is read before Bluetooth is checked, so a failing load surfaces as onError
            // even while Bluetooth is off.
            val (hasDefaultDevice, storedAddress) = deviceStore.load()
            if (!deviceScanner.isBluetoothEnabled())
                DeviceStoreResult.BluetoothDisabled
            else if (hasDefaultDevice) {  //default device found
                val device = deviceScanner.getTerminalDevice(storedAddress)
                if (device == null) {
                    if (!deviceScanner.isBluetoothEnabled()) {
                        DeviceStoreResult.BluetoothDisabled
                    } else {
                        DeviceStoreResult.DefaultDeviceNotFound
                    }
                } else {
                    DeviceStoreResult.DefaultDevice(device)
                }
            } else {
                DeviceStoreResult.DefaultDeviceNotFound
            }
        }
    }

    /**
     * Uses the same classification as getDefaultDevice but for an explicit address, with no store
     * read. A missing device is still reported as DefaultDeviceNotFound, and a found one as
     * DefaultDevice.
     */
    fun getDevice(deviceAddress: String): Observable<DeviceStoreResult> {
        return Observable.fromCallable {
            if (!deviceScanner.isBluetoothEnabled())
                DeviceStoreResult.BluetoothDisabled
            else {
                val device = deviceScanner.getTerminalDevice(deviceAddress)
                if (device == null) {
                    if (!deviceScanner.isBluetoothEnabled()) {
                        DeviceStoreResult.BluetoothDisabled
                    } else {
                        DeviceStoreResult.DefaultDeviceNotFound
                    }
                } else {
                    DeviceStoreResult.DefaultDevice(device)
                }
            }
        }
    }

    fun removeDevice(
        terminalSettingsDao: TerminalSettingsDao,
        terminalTokenStore: Store<TerminalTokenStore.Load>,
        defaultTerminal: TerminalDevice
    ): Observable<DeviceStoreResult> {
        // The steps run in order: settings row, then token, then stored address. If one step
        // throws, the later steps are skipped and the earlier deletions stay in effect.
        return Observable.create { emitter: ObservableEmitter<Any> ->
            try {
                logger.log(logTag, "removeDevice initializing.. ")
                terminalSettingsDao.deleteSettings(defaultTerminal.address)
                // Blanks rather than deletes: an empty token is saved under the path derived from
                // the terminal address.
                terminalTokenStore.save("", defaultTerminal.address.toPath())
                deviceStore.save("")
                emitter.onNext(DeviceStoreResult.DefaultDeviceRemoved)
                emitter.onComplete()
            } catch (e: Exception) {
                logger.log(logTag, "removeDevice interrupted.. ")
                // Skips onError after disposal, where RxJava would otherwise pass the error to its
                // global error handler.
                if (!emitter.isDisposed)
                    emitter.onError(e)
            }
        }.subscribeOn(schedulerProvider.io())
            .onErrorReturn { e: Throwable ->
                if (e is HipsException) {
                    // Errors are turned into a DefaultDeviceFailed value, so subscribers never
                    // receive onError. A HipsException is passed on unchanged. Any other failure
                    // is reported and wrapped as UNEXPECTED_ERROR, keeping the original as its
                    // cause.
                    DeviceStoreResult.DefaultDeviceFailed(e)
                } else {
                    e.reportException(InternalReasonCode.DEVICE_REMOVE_FAILED)
                    DeviceStoreResult.DefaultDeviceFailed(
                        HipsException(
                            HipsDeclineErrorCode.UNEXPECTED_ERROR,
                            "Could not remove device",
                            InternalReasonCode.DEVICE_REMOVE_FAILED,
                            e
                        )
                    )
                }
            } as Observable<DeviceStoreResult>
    }

    /**
     * The address is saved only when the Observable is subscribed, on the subscriber's thread. The
     * Observable then emits once and completes.
     */
    fun setDefaultDevice(terminalDevice: TerminalDevice): Observable<Unit> {
        return Observable.fromCallable {
            deviceStore.save(terminalDevice.address)
        }
    }
}
