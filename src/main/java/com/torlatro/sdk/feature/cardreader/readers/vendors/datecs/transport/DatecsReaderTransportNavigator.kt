/*
 * Declares a callback-driven front for reader transports: connect, disconnect, sendCommand and
 * setEncryption each take a bluetoothAction alongside their result callbacks instead of returning
 * values. transportType exposes the current transport as a nullable StateFlow. create wires the
 * implementation to Dispatchers.IO, the Bluetooth peripheral, the USB transport helper and the
 * transactions manager.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport

import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.usb.ReaderTransportUtil

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow

internal interface DatecsReaderTransportNavigator {

    val transportType: StateFlow<TransportType?>

    val previousActiveTransportType: TransportType?

    fun connect(
        bluetoothAction: () -> Unit,
        onConnected: () -> Unit,
        onDisconnected: () -> Unit,
        onEvent: (CroneCommand) -> Unit,
        onHigherPriorityTransportFound: () -> Unit,
        isUpdatingReader: Boolean
    )

    /**
     * Both callbacks default to no-ops, so callers may disconnect without reacting to the outcome.
     */
    fun disconnect(
        bluetoothAction: () -> Unit = {},
        onDisconnected: () -> Unit = {}
    )

    /**
     * hasResponse says whether a reply is expected; results arrive only through onSuccess,
     * onFailure or onTimeout, since the method returns Unit.
     */
    fun sendCommand(
        command: CroneCommand,
        hasResponse: Boolean,
        bluetoothAction: () -> Unit,
        onSuccess: (CroneCommand) -> Unit,
        onFailure: () -> Unit,
        onTimeout: () -> Unit
    )

    fun setEncryption(
        encryption: ChannelEncryption,
        bluetoothAction: () -> Unit,
    )

    companion object {
        // Declared to return the implementation type, not the interface.
        fun create(
            bluetoothPeripheral: Peripheral,
            readerTransportUtil: ReaderTransportUtil,
            transactionsManager: TransactionsManager
        ): DatecsReaderTransportNavigatorImpl {
            return DatecsReaderTransportNavigatorImpl(
                Dispatchers.IO,
                bluetoothPeripheral,
                readerTransportUtil,
                transactionsManager
            )
        }
    }
}
