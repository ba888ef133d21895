package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator

class DatecsReaderV2(
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val bluetoothTransport: ReaderV2Transport,
) : DatecsReader, MultiTransportReader {

    /**
     * Extends AssertionError, so a catch of Exception will not swallow it; an action arriving in
     * the wrong state fails loudly.
     */
    class UnexpectedActionForState(state: ReaderState, action: Action): AssertionError("Action $action is not supported in state $state")

    private fun sendCommandToTransport(
        command: CroneCommand,
        hasResponse: Boolean = true,
    ) {
        /**
         * Wrapped in a lambda so the Bluetooth send runs only when a path chooses it.
         */
        val btAction: () -> Unit = {
            bluetoothTransport.command(ReaderV2Transport.Command.Send(command, hasResponse))
        }
        // Without the USB transport feature, commands go straight over Bluetooth
        if (!isUsbTransportFeatureEnabled()) {
            btAction()
            return
        }
        /**
         * The navigator gets the Bluetooth send plus callbacks that post the response, not-sent or
         * timeout back as reader actions.
         */
        transportNavigator.sendCommand(
            command,
            hasResponse,
            btAction,
            { response: CroneCommand -> post(Action.Response(command, response)) },
            { post(Action.CommandNotSent) },
            { post(Action.CommandTimeout) },
        )
    }

    private fun setTransportEncryption(encryption: ChannelEncryption) {
        val btAction: () -> Unit = {
            bluetoothTransport.command(ReaderV2Transport.Command.Encrypt(encryption))
        }
        // Without the USB transport feature, encryption is set on the Bluetooth transport only
        if (!isUsbTransportFeatureEnabled()) {
            btAction()
            return
        }
        transportNavigator.setEncryption(encryption, btAction)
    }

    /**
     * Leaves the state unchanged when not connected; otherwise throws.
     */
    private fun throwIfConnected(current: ReaderState, action: Action): ReaderState {
        if (isConnected(current))
            throw UnexpectedActionForState(current, action)

        return current
    }
}
