/*
 * Waits for the next acknowledgement result on the protocol's ACK channel for one packet, stores
 * it in a shared boolean reference, and logs the wait time from the start time the caller passed
 * in.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.api.digitax.model.Packet
import com.landavik.digitax.core.misc.log
import kotlin.jvm.internal.Ref

private class AckTimeoutCheck(
	private val packet: Packet,
	private val packetAcknowledged: Ref.BooleanRef,
	private val protocol: SimpleProtocol,
	private val timeNow: Long,
) {
	suspend fun check(): Boolean {
		log.debug(
			"Protocol",
			"Waiting for ACK ${packet.fullCommand} packet(${packet.packetNumber}) t=${Thread.currentThread().id}",
		)
		// Suspends until a value arrives; the caller learns whether the packet was acknowledged
		// from this value, not from the return value.
		packetAcknowledged.element = protocol.ackChannel.receive()
		log.debug(
			"Protocol",
			"Got ACK for ${packet.fullCommand} packet(${packet.packetNumber}), waitTime: ${System.currentTimeMillis() - timeNow} ms",
		)
		return true
	}
}
