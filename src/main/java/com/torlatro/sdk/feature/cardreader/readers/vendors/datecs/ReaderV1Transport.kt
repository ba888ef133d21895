/*
 * Declares the contract of the Bluetooth transport for V1 Datecs readers. Callers push Connect,
 * Send and Disconnect commands through command and follow progress through the observable state.
 * The State hierarchy models the connection lifecycle. Every connected state carries the
 * CroneCommandReaderV1 and CharacteristicValueWriter, so work can continue from any of them, and
 * Sent, NotSent, Received and Timeout also carry the command concerned. Commands and states
 * override toString with short labels, so logs show only the label and, for Sent and Received, the
 * commands as well.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommandReaderV1
import java.util.UUID

/**
 * The standard Bluetooth Serial Port Profile UUID, used for serial RFCOMM links.
 */
internal val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
private const val COMMAND_TIMEOUT_SEC: Long = 3L

internal interface ReaderV1Transport {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    /**
     * Only Disconnected, Disconnecting, Connecting and Invalid lack the reader and writer; all
     * other states implement TransportStateWithConnection.
     */
    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        class Connecting(val name: String, val peripheral: Peripheral) : State() {
            override fun toString() = "Connecting"
        }

        // The connected state that carries no command, unlike the other connection states.
        class Ready(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Ready"
        }

        // waitForResponse records whether a reply to this command is awaited.
        class Sent(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand,
            val waitForResponse: Boolean
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Sent ($command)"
        }

        class NotSent(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "NotSent"
        }

        // Pairs the sent command with the response read back for it.
        class Received(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand,
            val response: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Received ($command, $response)"
        }

        class Timeout(
            override val reader: CroneCommandReaderV1,
            override val writer: CharacteristicValueWriter,
            val command: CroneCommand
        ) : State(), TransportStateWithConnection {
            override fun toString() = "Timeout"
        }

        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    sealed class Command {
        class Connect(val name: String, val peripheral: Peripheral) : Command() {
            override fun toString() = "Connect"
        }

        /**
         * hasResponse defaults to true, so a Send expects a reply unless told otherwise.
         */
        class Send(val command: CroneCommand, val hasResponse: Boolean = true) : Command() {
            override fun toString() = "Send"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }
}

/**
 * A child of the DatecsReaderV1 log, created on first use.
 */
val Log.Companion.DatecsReaderV1Transport by lazy { Log.DatecsReaderV1.get("Transport") }
