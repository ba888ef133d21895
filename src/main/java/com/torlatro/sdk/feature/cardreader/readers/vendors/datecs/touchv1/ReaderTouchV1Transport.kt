package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

internal val Log.Companion.datecsReaderTouchV1Transport: Log by lazy { Log.get("DatecsReaderTouchV1Transport") }

/**
 * The link to the terminal's own pinpad: it opens the pinpad socket, sends crone frames on it and
 * reports each step as a [State]. States with an open socket carry it.
 */
internal interface ReaderTouchV1Transport {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    sealed class State {
        object Disconnected : State()

        /**
         * [needToDisconnect]: a disconnect was asked for while connecting.
         */
        class Connecting(val needToDisconnect: Boolean) : State()
        class Ready(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection
        class Sent(override val socket: PinpadSocket, val command: CroneCommand, val waitForResponse: Boolean, val timeout: Long) : State(), TouchTransportStateWithConnection
        class NotSent(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection
        class Received(override val socket: PinpadSocket, val command: CroneCommand?, val response: CroneCommand) : State(), TouchTransportStateWithConnection
        class Timeout(override val socket: PinpadSocket, val command: CroneCommand) : State(), TouchTransportStateWithConnection
        class DroppingConnection(override val socket: PinpadSocket) : State(), TouchTransportStateWithConnection
        object Disconnecting : State()
        object Invalid : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class Command {
        object Connect : Command()

        /**
         * [timeout] in seconds; 0 waits without a limit.
         */
        class Send(val command: CroneCommand, val hasResponse: Boolean = true, val timeout: Long = 0) : Command()
        object Disconnect : Command()

        override fun toString(): String = javaClass.simpleName
    }
}
