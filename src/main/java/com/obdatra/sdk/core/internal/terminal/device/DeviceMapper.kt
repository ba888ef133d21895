/*
 * Turns a scanned Bluetooth Device into a TerminalDevice when its name marks it as a supported
 * type. The constructor gathers the stores, DAOs, data source, schedulers, logger, storage
 * directory and context. map hands all of these to every MiuraTerminalDevice it builds, so all
 * mapped terminals share the same instances. Unsupported names map to null, which callers must
 * handle.
 */
package com.obdatra.sdk.core.internal.terminal.device

import android.content.Context
import com.obdatra.sdk.core.internal.Logger
import com.obdatra.sdk.core.internal.bluetooth.Device
import com.obdatra.sdk.core.internal.database.dao.OfflineBatchDao
import com.obdatra.sdk.core.internal.database.dao.ReversalTransactionsDao
import com.obdatra.sdk.core.internal.database.dao.TerminalSettingsDao
import com.obdatra.sdk.core.internal.model.TerminalDevice
import com.obdatra.sdk.core.internal.repo.HipsDataSource
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider
import com.obdatra.sdk.core.internal.terminal.types.miura.MiuraTerminalDevice
import com.obdatra.sdk.core.internal.types.DeviceType

class DeviceMapper(
    private val deviceStore: Store<DeviceStore.Load>,
    private val terminalTokenStore: Store<TerminalTokenStore.Load>,
    private val hipsDataSource: HipsDataSource,
    private val schedulerProvider: SchedulerProvider,
    private val logger: Logger,
    private val externalStorageDir: String,
    private val terminalSettingsDao: TerminalSettingsDao,
    private val offlineBatchDao: OfflineBatchDao,
    private val reversalTransactionsDao: ReversalTransactionsDao,
    private val appContext: Context
) {

    fun map(device: Device): TerminalDevice? {
        // Matching is a case-sensitive substring test on the device name, so any name that
        // contains either type's string is accepted.
        val isDeviceTypeSupported = when {
            device.name.contains(DeviceType.PED.toString()) -> true
            device.name.contains(DeviceType.PED2.toString()) -> true
            else -> false
        }

        // A new MiuraTerminalDevice is built on each call, even when the same Device is mapped
        // again.
        return if (isDeviceTypeSupported)
            MiuraTerminalDevice(
                device,
                logger,
                hipsDataSource,
                deviceStore,
                terminalTokenStore,
                schedulerProvider,
                externalStorageDir,
                terminalSettingsDao,
                offlineBatchDao,
                reversalTransactionsDao,
                appContext
            )
        else
            null
    }

}
