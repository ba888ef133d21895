package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand

/**
 * The Bluetooth link of a Datecs V2 reader: it connects, wakes the reader, sends crone frames
 * (encrypted once a channel key is set) and reports each step as a [State].
 */
internal interface ReaderV2Transport {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun command(command: Command)

    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }


        /**
         * The reader is asleep; [cnValue] is what it advertised and what wakes it.
         */
        class AwaitingForPower(val cnValue: ByteArray) : State() {
            override fun toString() = "AwaitingForPower"
        }

        object ConnectedToRx : State() {
            override fun toString() = "ConnectedToRx"
        }


        class NotSent(val command: CroneCommand) : State() {
            override fun toString() = "NotSent"
        }

        class Received(val command: CroneCommand?, val response: CroneCommand) : State() {
            override fun toString() = "Received ($command, $response)"
        }

        class Timeout(val command: CroneCommand) : State() {
            override fun toString() = "Timeout"
        }
    }

    sealed class Command {
        class Connect(val name: String, val peripheral: Peripheral) : Command() {
            override fun toString() = "Connect"
        }

        class Send(val command: CroneCommand, val hasResponse: Boolean = true) : Command() {
            override fun toString() = "Send"
        }

        class Encrypt(val encryption: ChannelEncryption) : Command() {
            override fun toString() = "Encrypt"
        }

        class WakeUp(val chain: ByteArray) : Command() {
            override fun toString() = "WakeUp"
        }

        object Disconnect : Command() {
            override fun toString() = "Disconnect"
        }
    }
}
