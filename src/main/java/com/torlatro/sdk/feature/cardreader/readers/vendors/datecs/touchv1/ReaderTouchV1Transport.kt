package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * The link to the terminal's built-in pinpad reader: commands go in, and its state tells what the
 * link is doing. States that hold the pinpad's socket are [TouchTransportStateWithConnection].
 */
internal interface ReaderTouchV1Transport {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        object Disconnecting : State() {
            override fun toString() = "Disconnecting"
        }

        /**
         * needToDisconnect: a disconnect was asked for while the pinpad was being opened.
         */
        class Connecting(val needToDisconnect: Boolean) : State() {
            override fun toString() = "Connecting($needToDisconnect)"
        }

        class DroppingConnection(socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "DroppingConnection"
        }

        class Ready(socket: PinpadSocket) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "Ready"
        }

        class Sent(
            socket: PinpadSocket,
            val command: CroneCommand,
            val waitForResponse: Boolean,
            val timeout: Long
        ) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "Sent ($command)"
        }

        class NotSent(socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "NotSent"
        }

        /**
         * command is null when the response is an event that no command waits for.
         */
        class Received(
            socket: PinpadSocket,
            val command: CroneCommand?,
            val response: CroneCommand
        ) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "Received ($command, $response)"
        }

        class Timeout(socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection {
            private val pinpadSocket = socket
            override fun getSocket() = pinpadSocket
            override fun toString() = "Timeout"
        }

        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }

    sealed class Command {
        object Connect : Command() {
            override fun toString() = "Connect"
        }

        /**
         * timeout: seconds to wait for the response; 0 or less waits without a limit.
         */
        class Send(val command: CroneCommand, val hasResponse: Boolean, val timeout: Long) : Command() {
            override fun toString() = "Send"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }
}

internal val Log.Companion.datecsReaderTouchV1Transport by lazy { Log.get("DatecsReaderTouchV1Transport") }
