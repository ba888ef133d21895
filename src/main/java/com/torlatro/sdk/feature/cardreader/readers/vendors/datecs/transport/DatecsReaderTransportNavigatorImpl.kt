/*
 * Picks and drives the link to a Datecs card reader. On connect it waits for any earlier Bluetooth
 * peripheral to shut down, then uses a wired transport if ReaderTransportUtil returns one, or
 * hands off to the caller's Bluetooth action. One Mutex serialises connection setup, event
 * callbacks, outgoing commands and disconnect. A per-connection coroutine scope owns the event
 * listener and a watcher that reports a higher-priority transport; disconnect cancels that scope
 * and records the last transport type. Until connect installs a wired transport, sendCommand and
 * setEncryption fall through to their Bluetooth actions.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.extensions.safeResume
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.ReaderTransportUtil
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DatecsReaderTransportNavigatorImpl(
    private val ioDispatcher: CoroutineDispatcher,
    private val bluetoothPeripheral: Peripheral,
    private val readerTransportUtil: ReaderTransportUtil,
    private val transactionsManager: TransactionsManager,
) : DatecsReaderTransportNavigator {

    private val logger = Log.get("DatecsReaderTransportNavigator")

    /**
     * Null while disconnected; connectInternal sets it to Bluetooth before calling
     * bluetoothAction, so it can read Bluetooth before that link is actually up.
     */
    override val transportType = MutableStateFlow<TransportType?>(null)

    /**
     * Null both while disconnected and while Bluetooth is chosen; runOnTransport treats null as
     * "use the Bluetooth action". It is written inside scope coroutines and read from caller
     * threads, hence Volatile.
     */
    @Volatile
    private var transport: ReaderTransport? = null

    @Volatile
    override var previousActiveTransportType: TransportType? = null

    /**
     * Non-null means a connection attempt or connection exists; connect refuses a second one while
     * it is set, and disconnect cancels and clears it.
     */
    private var scope: CoroutineScope? = null

    private val mutex = Mutex()

    private suspend fun connectInternal(
        bluetoothAction: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onEvent: (CroneCommand) -> Unit,
    ) {
        // A wired transport is taken whenever getTransport yields one; Bluetooth is only the
        // fallback.
        when (val available = getAvailableTransport()) {
            is AvailableTransport.Transport -> {
                logger.d("Connected to ${available.value}")
                transport = available.value
                transportType.value = available.value.type
                // The listener starts before onConnected, so events from the new transport are
                // collected from the start; with no scope, nothing is listened to.
                scope?.let { listenEvents(it, available.value, onEvent, onDisconnected) }
                onConnected()
            }
            is AvailableTransport.BluetoothTransport -> {
                logger.d("Connecting to bluetooth")
                transport = null
                transportType.value = TransportType.Bluetooth
                bluetoothAction()
            }
        }
    }

    private fun createScope() = CoroutineScope(ioDispatcher + Job())

    private suspend fun getAvailableTransport(): AvailableTransport {
        return readerTransportUtil.getTransport()?.let { AvailableTransport.Transport(it) }
            ?: AvailableTransport.BluetoothTransport
    }

    /**
     * Keeps every type whose priority value is strictly below the given one's, sorted ascending,
     * so a lower value means a higher priority; a null type keeps all types.
     */
    private fun getHigherPriorityTransports(transportType: TransportType?) = TransportType.values()
        .filter { transportType == null || it.priority < transportType.priority }
        .sortedBy { it.priority }

    /**
     * Normal completion of the events flow counts as a disconnect and calls onDisconnected.
     * Cancelling the scope ends collect with a CancellationException, so a disconnect() call does
     * not reach onDisconnected here.
     */
    private fun listenEvents(
        scope: CoroutineScope,
        transport: ReaderTransport,
        onEvent: (CroneCommand) -> Unit,
        onDisconnected: () -> Unit,
    ) = scope.launch {
        transport.events.collect {
            mutex.withLock {
                onEvent(it)
            }
        }
        logger.d("No more events to read, disconnected from transport")
        onDisconnected()
    }

    private fun runOnTransport(
        bluetoothAction: () -> Unit,
        transportAction: suspend (ReaderTransport) -> Unit,
    ) {
        val transport = transport
        if (transport == null) {
            bluetoothAction()
            return
        }
        // UNDISPATCHED starts the coroutine on the caller's thread, so the lock request is queued
        // at call time rather than after dispatch. This keeps commands from one thread in order.
        scope?.launch(start = CoroutineStart.UNDISPATCHED) {
            mutex.withLock {
                transportAction(transport)
            }
        }
    }

    /**
     * Waits up to 10 s for the peripheral's shutdown callback, then 1 s more. A timeout is only
     * logged, and the finally block clears the callback on both success and timeout.
     */
    private suspend fun waitForBluetoothPeripheralShutdown() {
        withTimeoutOrNull(WAIT_FOR_BLUETOOTH_PERIPHERAL_SHUTDOWN) {
            logger.d("Waiting for bluetooth peripheral shutdown")
            try {
                suspendCancellableCoroutine<Unit> {
                    bluetoothPeripheral.setOnShutdownCallback { it.safeResume(Unit) }
                }
            } finally {
                bluetoothPeripheral.setOnShutdownCallback(null)
            }
            logger.d("Bluetooth peripheral is shutdown")
            delay(WAIT_AFTER_PERIPHERAL_SHUTDOWN)
        } ?: logger.w("Waiting for bluetooth peripheral shutdown is timed out")
    }

    /**
     * Waits for higher priority transport events.
     * If an event is received, it is a signal/notification that a possible higher priority transport was found/detected.
     * A higher priority transport is found/detected if the below conditions are satisfied:
     *   1. USB reader is plugged in
     *   2. There is no card payment ongoing [TransactionsManager.activeTransactions]
     *   3. Wait for 1s after a payment has ended
     * */
    internal suspend fun waitForHigherPriorityTransport(transport: TransportType? = transportType.value): Boolean =
        getHigherPriorityTransports(transport).asFlow()
            .flatMapMerge { transportType ->
                when (transportType) {
                    TransportType.Bluetooth -> emptyFlow()
                    TransportType.Dock -> flow {
                        readerTransportUtil.waitForUsbDeviceAttachment()
                        emit(Unit)
                    }
                    TransportType.Usb -> flow {
                        readerTransportUtil.waitForUsbDeviceAttachment()
                        emit(Unit)
                    }
                }
            }
            .onEach {
                // With no active transactions the signal passes at once; otherwise it suspends
                // until the list empties, then waits 1 s more.
                if (transactionsManager.activeTransactions.value.isEmpty()) return@onEach
                transactionsManager.activeTransactions.first { it.isEmpty() }
                delay(WAIT_AFTER_CARD_PAYMENT)
            }
            .map { true }
            .firstOrNull() ?: false

    override fun connect(
        bluetoothAction: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onEvent: (CroneCommand) -> Unit,
        onHigherPriorityTransportFound: () -> Unit,
        isUpdatingReader: Boolean,
    ) {
        // A repeated connect is ignored rather than restarting the connection.
        if (scope != null) {
            logger.w("Already connected")
            return
        }
        scope = createScope()
        scope?.launch {
            mutex.withLock {
                // During a reader update it waits up to 30 s for a USB attachment, so
                // connectInternal can pick up a wired reader. The result is ignored and the mutex
                // stays held throughout, blocking commands and events.
                if (isUpdatingReader) {
                    withTimeoutOrNull(WAIT_FOR_UPDATE_EXPIRE) {
                        waitForHigherPriorityTransport(TransportType.Bluetooth)
                    }
                }
                waitForBluetoothPeripheralShutdown()
                connectInternal(bluetoothAction, onConnected, onDisconnected, onEvent)
            }

            // This runs after the mutex is released and watches for types above the one just
            // chosen. onHigherPriorityTransportFound fires at most once per connect.
            logger.d("Waiting for higher priority transport than ${transportType.value}")
            if (waitForHigherPriorityTransport()) {
                logger.d("A possible higher priority transport is detected")
                onHigherPriorityTransportFound()
            }
        }
    }

    override fun disconnect(bluetoothAction: () -> Unit, onDisconnected: () -> Unit) {
        // Blocks the calling thread until the lock is taken and the connection scope's job has
        // finished.
        runBlocking {
            mutex.withLock {
                val activeTransport = transport
                if (activeTransport == null) {
                    bluetoothAction()
                } else {
                    activeTransport.close()
                    onDisconnected()
                }
                // Cancels and awaits the event listener and the higher-priority watcher before
                // state is cleared, so neither runs against a null transport.
                scope?.coroutineContext?.get(Job)?.cancelAndJoin()
                scope = null
                transport = null

                // previousActiveTransportType changes only when a type was set, so a disconnect
                // while already disconnected keeps the earlier value.
                transportType.value?.let {
                    previousActiveTransportType = it
                    transportType.value = null
                }
            }
        }
    }

    override fun sendCommand(
        command: CroneCommand,
        hasResponse: Boolean,
        bluetoothAction: () -> Unit,
        onSuccess: (CroneCommand) -> Unit,
        onFailure: () -> Unit,
        onTimeout: () -> Unit,
    ) = runOnTransport(bluetoothAction) { transport ->
        if (!hasResponse) {
            // A successful send without a response triggers no callback; only failure and timeout
            // are reported.
            when (transport.sendWithoutResponse(command)) {
                is SendWithoutResponse.Successful -> Unit
                is SendWithoutResponse.Failed -> onFailure()
                is SendWithoutResponse.Timeout -> onTimeout()
            }
        } else {
            // A failure either to send or to receive maps to the same onFailure callback.
            when (val send = transport.send(command)) {
                is Send.Successful -> onSuccess(send.response)
                is Send.ReceiveFailed,
                is Send.SendFailed,
                -> onFailure()
                is Send.Timeout -> onTimeout()
            }
        }
    }

    /**
     * This runs under the same mutex as commands, so the encryption change never interleaves with
     * an in-flight send.
     */
    override fun setEncryption(encryption: ChannelEncryption, bluetoothAction: () -> Unit) =
        runOnTransport(bluetoothAction) { transport ->
            transport.setEncryption(encryption)
        }

    companion object {
        /**
         * All values are milliseconds: 10 s shutdown wait, 1 s settle after shutdown, 30 s update
         * wait and 1 s after a payment ends.
         */
        private const val WAIT_FOR_BLUETOOTH_PERIPHERAL_SHUTDOWN = 10_000L
        private const val WAIT_AFTER_PERIPHERAL_SHUTDOWN = 1000L
        private const val WAIT_FOR_UPDATE_EXPIRE = 30_000L
        private const val WAIT_AFTER_CARD_PAYMENT = 1000L
    }
}
