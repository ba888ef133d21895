/*
 * Waits for one result from ProtocolImpl's ack channel for the given packet, suspending until it
 * arrives. It stores that result in the shared BooleanRef for the caller to read, and logs the
 * wait time measured from timeNow.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import kotlin.jvm.internal.Ref

internal class AckWaitAction(
    private val packet: Packet,
    private val packetAcknowledged: Ref.BooleanRef,
    private val impl: ProtocolImpl,
    private val timeNow: Long
) {
    suspend fun run(): Boolean {
        log.debug("Protocol", "Waiting for ACK ${packet.fullCommand} packet(${packet.packetNumber}) t=${Thread.currentThread().id}")
        packetAcknowledged.element = impl.ackChannel.receive()
        log.debug("Protocol", "Got ACK for ${packet.fullCommand} packet(${packet.packetNumber}), waitTime: ${System.currentTimeMillis() - timeNow} ms")
        return true
    }
}
