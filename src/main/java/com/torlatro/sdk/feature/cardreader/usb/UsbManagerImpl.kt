/*
 * Keeps one open connection per USB device. Connections open lazily the first time `read` or
 * `write` needs one, and this class announces them on `deviceConnectionEvents`. `connect`, `close`
 * and `isConnected` share the `deviceConnections` map, and each uses it only while holding
 * `mutex`. A collector started at construction listens for detach events and passes each detached
 * device to `close`. `close` emits `Disconnected`, but only for a device that had a cached
 * connection.
 */
package com.torlatro.sdk.feature.cardreader.usb

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.usb.connection.ReadWriteEndpoints
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnection
import com.torlatro.sdk.feature.cardreader.usb.connection.UsbDeviceConnectionFactory
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbDeviceWrapper
import com.torlatro.sdk.feature.cardreader.usb.wrapper.UsbManagerWrapper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class UsbManagerImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val usbManagerWrapper: UsbManagerWrapper,
    private val deviceConnectionFactory: UsbDeviceConnectionFactory,
) : CoroutineScope,
    UsbManager {

    /**
     * A fresh `Job` makes this object the parent of the detach collector launched from `init`.
     */
    override val coroutineContext: CoroutineContext = ioDispatcher + Job()

    override val deviceConnectionEvents: MutableSharedFlow<DeviceConnectionEvent> =
        MutableSharedFlow()

    private val logger: Log = Log.get(TAG)

    private val mutex = Mutex()

    private val deviceConnections = mutableMapOf<UsbDevice, UsbDeviceConnection>()

    /**
     * This block runs after the properties above are initialised, so the collector can already use
     * the mutex, the map and the event flow.
     */
    init {
        disconnectOnDetach()
    }

    /**
     * Each access builds a new flow over the same channel. Collectors therefore compete for
     * elements, and each attachment reaches only one of them.
     */
    override val deviceAttachments: Flow<UsbDevice>
        get() = usbManagerWrapper.deviceAttachments.receiveAsFlow().map(UsbDeviceWrapper::toUsbDevice)

    override fun getAttachedDevices(hasPermission: Boolean): List<UsbDevice> {
        usbManagerWrapper.flushCachedDeviceAttachmentEvents()
        return usbManagerWrapper.attachedDevices.filter {
            // When `hasPermission` is false, every attached device is returned. When it is true,
            // only devices the wrapper reports as permitted are returned.
            !hasPermission || usbManagerWrapper.hasPermission(it)
        }.map(UsbDeviceWrapper::toUsbDevice)
    }

    override suspend fun isConnected(usbDevice: UsbDevice): Boolean = withContext(ioDispatcher) {
        // The lock keeps this check from interleaving with a `connect` or `close` that is changing
        // the map.
        return@withContext mutex.withLock {
            deviceConnections.containsKey(usbDevice)
        }
    }

    /**
     * The call suspends until the connection's data channel delivers one item. It returns null
     * when the device cannot be connected or the channel is closed.
     */
    override suspend fun read(usbDevice: UsbDevice): ByteArray? = withContext(ioDispatcher) {
        val connection = connect(usbDevice) ?: return@withContext null

        try {
            connection.dataChannel.receive()
        } catch (e: ClosedReceiveChannelException) {
            null
        }
    }

    override suspend fun write(usbDevice: UsbDevice, data: ByteArray): Boolean {
        return withContext(ioDispatcher) {
            val connection = connect(usbDevice) ?: return@withContext false

            // The call suspends until the connection's write result is available, and returns that
            // result.
            return@withContext connection.write(data).await()
        }
    }

    override suspend fun close(usbDevice: UsbDevice) {
        mutex.withLock {
            // Calling `close` for a device with no cached connection does nothing and emits no
            // event. Removing the entry first means a later `connect` builds a new connection.
            val connection = deviceConnections.remove(usbDevice) ?: return

            connection.close()

            logger.d("Connection is closed for device: $usbDevice")

            deviceConnectionEvents.emit(DeviceConnectionEvent.Disconnected(usbDevice))
        }
    }

    // Reuses an existing connection, otherwise opens the device on the first interface
    // that offers both an IN and an OUT endpoint.
    private suspend fun connect(device: UsbDevice): UsbDeviceConnection? {
        return mutex.withLock {
            deviceConnections[device]?.let { existingConnection ->
                return@withLock existingConnection
            }

            // The device is found by comparing each attached device, converted to `UsbDevice`,
            // with the requested one.
            val usbDevice = usbManagerWrapper.attachedDevices.find { usbDeviceWrapper ->
                usbDeviceWrapper.toUsbDevice() == device
            } ?: run {
                logger.e("Cannot find device: $device. Maybe disconnected?")

                return@withLock null
            }

            // The sequence is lazy and stops at the first interface that has an IN and an OUT
            // endpoint. For example, if interface 0 has only IN and interface 1 has both,
            // interface 1 is used, with its first endpoint of each direction.
            val connectionParameters = usbDevice.interfaces.asSequence()
                .map { iface ->
                    iface to iface.endpoints
                }.mapNotNull { (iface, endpoints) ->
                    val readEndpoint = endpoints.firstOrNull { it.direction == DataDirection.IN }
                        ?: return@mapNotNull null

                    val writeEndpoint = endpoints.firstOrNull { it.direction == DataDirection.OUT }
                        ?: return@mapNotNull null

                    iface to ReadWriteEndpoints(iface, readEndpoint, writeEndpoint)
                }.firstOrNull()

            if (connectionParameters == null) {
                logger.e("Couldn't find any interface with read and write endpoints. Device: $device")

                return@withLock null
            }

            val (iface, endpoints) = connectionParameters

            val deviceConnection = usbManagerWrapper.openDevice(usbDevice)
            // On any null result nothing is cached, so the next `read` or `write` tries to open
            // the device again.
            if (deviceConnection == null) {
                logger.e("Cannot connect to device: $device")

                return@withLock null
            }

            deviceConnection.claimInterface(iface)

            // This `return` leaves `connect` itself. The connection is stored and `Connected` is
            // emitted while the lock is still held.
            return deviceConnectionFactory.create(device, deviceConnection, endpoints).also {
                deviceConnections[device] = it

                deviceConnectionEvents.emit(DeviceConnectionEvent.Connected(device))
            }.also {
                logger.d("Connection is created for device: $device")
            }
        }
    }

    // Closes the connection of every device reported as detached.
    private fun disconnectOnDetach() {
        usbManagerWrapper.deviceDetachments.receiveAsFlow()
            .map(UsbDeviceWrapper::toUsbDevice)
            .onEach { device ->
                logger.d("Usb device: $device is detached, disconnecting")

                // `close` takes the mutex itself, so detach handling is serialised with `read`,
                // `write` and `isConnected`.
                close(device)
            }
            .launchIn(this)
    }

    companion object {
        private const val TAG = "UsbManager"
    }
}
