/*
 * Keeps a registry of card-reader transports, keyed by serial number, built from attached USB
 * devices that are on the supported list and whose feature flags are on. Each getTransports call
 * takes the mutex, drops transports whose connectedState is false, and probes newly attached
 * devices with a device-info command to learn serial, model, color and Bluetooth address. It then
 * returns a snapshot of the registry. Every added transport gets a coroutine that removes it once
 * it reports disconnected. A collector started at construction closes the USB devices when
 * usbTransportFeature turns false.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.COMMAND_DEVICE_INFO
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toDeviceInfo
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toReaderColor
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.DockReaderTransport
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.UsbReaderTransport
import com.torlatro.sdk.feature.cardreader.usb.UsbDevice
import com.torlatro.sdk.feature.cardreader.usb.UsbFeatureManager
import com.torlatro.sdk.feature.cardreader.usb.UsbManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ReaderTransportRepositoryImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbFeatureManager: UsbFeatureManager,
    private val usbManager: UsbManager,
    private val usbReaderTransportFactory: UsbReaderTransport.Factory,
    private val dockReaderTransportFactory: DockReaderTransport.Factory
) : ReaderTransportRepository, CoroutineScope {

    /**
     * Launched watchers and the feature collector run under this Job on ioDispatcher, and nothing
     * in this class cancels it.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    private val logger: Log = Log.get("ReaderTransportRepository")
    /**
     * Guards transports; getTransports, the disconnect watchers and the feature collector all take
     * it, and the private helpers they call assume it is already held.
     */
    private val mutex = Mutex()
    /**
     * A device reporting a serial already present overwrites that entry.
     */
    private val transports = mutableMapOf<String, TransportWithReaderInfo>()

    private suspend fun addNewUsbTransports() {
        // Devices already wrapped in a USB transport are skipped, so a refresh only probes new
        // attachments.
        val usbDevices: Set<UsbDevice> = transports.values.map { it.readerInfo }
            .filterIsInstance<ReaderInfo.UsbReaderInfo>()
            .map { it.usbDevice }
            .toSet()
        val suitableUsbDevices = usbManager.getAttachedDevices()
            .filter { SUPPORTED_USB_DEVICES.contains(it.toSupportedUsbDevice()) }
            .filter { it !in usbDevices }
        // Dock devices need dockTransportFeature, while other devices need either of the two USB
        // flags.
        for (device in suitableUsbDevices) {
            val transport = if (device.isDock) {
                if (usbFeatureManager.dockTransportFeature.value) {
                    dockReaderTransportFactory.create(device)
                } else {
                    null
                }
            } else {
                if (usbFeatureManager.usbTransportFeature.value || usbFeatureManager.usbTransportFeatureV2.value) {
                    usbReaderTransportFactory.create(device)
                } else {
                    null
                }
            }
            // No transport is created or probed while the matching flag is off; the device is
            // simply skipped for this refresh.
            if (transport == null) {
                logger.d("Cannot create transport for usb device because flag is off. Device: $device")
                continue
            }
            val readerInfo =
                transport.getReaderInfo { serialNumber, readerModel, readerColor, bluetoothAddress ->
                    if (device.isDock) {
                        ReaderInfo.DockReaderInfo(
                            serialNumber = serialNumber,
                            readerModel = readerModel,
                            readerColor = readerColor,
                            bluetoothAddress = bluetoothAddress,
                            dockUsbDevice = device
                        )
                    } else {
                        ReaderInfo.UsbReaderInfo(
                            serialNumber = serialNumber,
                            readerModel = readerModel,
                            readerColor = readerColor,
                            bluetoothAddress = bluetoothAddress,
                            usbDevice = device
                        )
                    }
                }
            // && binds tighter than ||. For example, with only the V2 flag on, a reader reporting
            // DatecsV3 gives false and is rejected.
            val readerModelSupported = readerInfo?.let {
                (usbFeatureManager.usbTransportFeature.value
                        && SUPPORTED_READER_MODELS_WIRED.contains(it.readerModel)
                        || (usbFeatureManager.usbTransportFeatureV2.value && it.readerModel == ReaderModel.DatecsV2))
            } ?: false
            // The transport is closed, and because nothing is stored, the next refresh will probe
            // the same device again.
            if (readerInfo == null || !readerModelSupported) {
                logger.e("Cannot fetch reader info for usb device: $device")
                transport.close()
            } else {
                addTransport(readerInfo, transport)
            }
        }
    }

    private fun addTransport(
        readerInfo: ReaderInfo,
        transport: ReaderTransport
    ) {
        logger.d("Adding transport. Device: $readerInfo")
        transports[readerInfo.serialNumber] = TransportWithReaderInfo(transport, readerInfo)
        // The disconnect watcher is launched only after the entry is in the map.
        deleteTransportOnDisconnect(readerInfo, transport)
    }

    private fun closeUsbTransportsOnFeatureDisabled() {
        // Each false emission closes the device of every USB entry. The entries stay in the map
        // until their transports report disconnected and a watcher or deleteStaleTransports
        // removes them.
        usbFeatureManager.usbTransportFeature
            .filter { !it }
            .onEach {
                mutex.withLock {
                    transports
                        .map { it.value.readerInfo }
                        .filterIsInstance<ReaderInfo.UsbReaderInfo>()
                        .forEach {
                            usbManager.close(it.usbDevice)
                        }
                }
            }
            .launchIn(this)
    }

    /**
     * filter returns a new map, so deleteTransport can remove entries from transports inside the
     * loop.
     */
    private suspend fun deleteStaleTransports() {
        transports
            .filter { !it.value.transport.connectedState.value }
            .keys
            .forEach { serialNumber -> deleteTransport(serialNumber) }
    }

    private suspend fun deleteTransport(serialNumber: String) {
        logger.d("Deleting transport. Serial number: $serialNumber")
        transports.remove(serialNumber)?.transport?.close()
        // Every deletion suspends 3000 ms after closing, and callers hold the mutex meanwhile; two
        // stale transports delay getTransports by about 6 s.
        delay(3000L)
    }

    /**
     * Returns the launched Job. first suspends until connectedState holds false and completes at
     * once if it already does. If the entry was already removed, remove returns null, so nothing
     * is closed twice, but the delay still runs.
     */
    private fun deleteTransportOnDisconnect(
        readerInfo: ReaderInfo,
        transport: ReaderTransport
    ) = launch {
        transport.connectedState
            .first { isConnected -> !isConnected }
        logger.d("Transport for reader ${readerInfo.serialNumber} is disconnected")
        mutex.withLock { deleteTransport(readerInfo.serialNumber) }
    }

    private suspend fun ReaderTransport.getReaderInfo(
        create: (String, ReaderModel, ReaderColor, String) -> ReaderInfo
    ): ReaderInfo? {
        // Builds the device-info request with a fixed four-byte payload.
        val command = CommandBuilder(0x0099, COMMAND_DEVICE_INFO)
            .data(
                byteArrayOf(
                    0xc3.toByte(),
                    0xc2.toByte(),
                    0xcc.toByte(),
                    0xd3.toByte()
                )
            )
            .build()
        // Null results from a timeout after 3000 ms, from any Send that is not Successful, or from
        // a response toDeviceInfo cannot parse.
        val deviceInfo = withTimeoutOrNull(3000L) {
            send(command).let { (it as? Send.Successful)?.response?.toDeviceInfo() }
        }
        if (deviceInfo == null) {
            logger.e("Cannot fetch device info")
            return null
        }
        // Serial number and a recognised model are required. Color is always converted, and a
        // missing Bluetooth address becomes an empty string.
        val serialNumber = deviceInfo.serial
        if (serialNumber == null) {
            logger.e("Cannot read serial number")
            return null
        }
        val readerModel = deviceInfo.hardwareModel?.toReaderModel()
        if (readerModel == null) {
            logger.e("Cannot parse reader model: ${deviceInfo.hardwareModel}")
            return null
        }
        return create(
            serialNumber,
            readerModel,
            deviceInfo.readerColor.toReaderColor(),
            deviceInfo.bluetoothAddress.orEmpty(),
        )
    }

    private suspend fun refreshTransports() {
        // Cancelling the caller cannot stop a refresh between creating a transport and either
        // registering or closing it.
        withContext(NonCancellable) {
            deleteStaleTransports()
            addNewUsbTransports()
        }
    }

    /**
     * Only these two exact hardware strings are recognised; any other value yields null, and the
     * device is rejected.
     */
    private fun String.toReaderModel(): ReaderModel? =
        when (this) {
            "zalsaVel Card Reader Two" -> ReaderModel.DatecsV2
            "zalsaVel Card Reader Three" -> ReaderModel.DatecsV3
            else -> null
        }

    /**
     * Reading the list also refreshes the registry, with the same locking and delays as
     * getTransports.
     */
    override suspend fun getConnectedReaderInfoList(): List<ReaderInfo> =
        getTransports().map { it.readerInfo }

    /**
     * Runs on ioDispatcher and returns a copy taken under the lock, so later refreshes do not
     * change the returned list.
     */
    override suspend fun getTransports(): List<TransportWithReaderInfo> =
        withContext(ioDispatcher) {
            mutex.withLock {
                refreshTransports()
                transports.values.toList()
            }
        }

    /**
     * Declared after every property, so mutex and transports are initialised before the collector
     * can run.
     */
    init {
        closeUsbTransportsOnFeatureDisabled()
    }
}
