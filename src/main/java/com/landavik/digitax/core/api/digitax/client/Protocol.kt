/*
 * Declares a message transport that connects, sends requests, reads whole messages and exposes
 * connection status and the time of the last transmission. LastMessageState tracks reading one
 * message: a new transmission, packets arriving, then a finished message or a failure that keeps
 * its packets.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.Packet
import kotlinx.coroutines.flow.StateFlow

interface Protocol {
    sealed class LastMessageState {

        class Failed(val packets: List<Packet>, val exception: Exception) : LastMessageState()
        class Finished(val msg: Message) : LastMessageState()

        class NewPacketReceived(val packets: List<Packet>) : LastMessageState()
        object NewTransmission : LastMessageState()


        /**
         * Yields a command only while packets are arriving; unlike command, it is null for Failed
         * and Finished.
         */
        fun getCommandBeingRead(): String? = getPacket()?.fullCommand

        /**
         * The first packet's fullCommand in any state with packets; null for NewTransmission or an
         * empty packet list.
         */
        val command: String?
            get() = when (this) {
                is Failed -> packets.firstOrNull()?.fullCommand
                is Finished -> msg.packets.firstOrNull()?.fullCommand
                is NewPacketReceived -> packets.firstOrNull()?.fullCommand
                is NewTransmission -> null
            }

        private fun getPacket(): Packet? {
            return when (this) {
                is Failed -> {
                    null
                }

                is Finished -> {
                    null
                }

                is NewPacketReceived -> this.packets.firstOrNull()
                is NewTransmission -> null
            }
        }

    }

    suspend fun readMessage(): Message

    suspend fun connect()

    suspend fun disconnect()

    suspend fun reconnect()

    suspend fun send(request: Request)

    val connectionState: StateFlow<Boolean>
    val lastReceivedTransmission: Long
}
