package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A frame built by the reader layer goes out in its 0x11 container and is read back by the same
 * layer's parsers; a wrong XOR checksum is refused at both levels.
 */
class CroneFrameTest {

    private val payload = byteArrayOf(0x01, 0x7F, 0x80.toByte(), 0x00, 0x42)

    private fun sentFrame(): ByteArray =
        CommandBuilder(7, COMMAND_START_PAIRING).data(payload).build().encrypt(null, 0).rawData()

    @Test
    fun builtFrameIsReadBackByItsParser() {
        val container = ResponseContainer.wrap(sentFrame())

        assertTrue(container is PlainResponseContainer)
        assertTrue(container.isValid)
        val command = (container as PlainResponseContainer).toCommand()
        assertTrue(command.isValid)
        assertEquals(7.toShort(), command.sequence)
        assertEquals(COMMAND_START_PAIRING, command.command)
        assertEquals(0, command.status)
        assertEquals(payload.size, command.size)
        assertArrayEquals(payload, command.asSequence().toList().toByteArray())
    }

    @Test
    fun corruptedChecksumIsRefused() {
        val outer = sentFrame().also { it[it.lastIndex] = (it[it.lastIndex].toInt() xor 0x01).toByte() }
        assertFalse(ResponseContainer.wrap(outer).isValid)

        // The inner frame's own checksum is the byte before the container's.
        val inner = sentFrame().also { it[it.lastIndex - 1] = (it[it.lastIndex - 1].toInt() xor 0x10).toByte() }
        val command = (ResponseContainer.wrap(inner) as PlainResponseContainer).toCommand()
        assertFalse(command.isValid)
    }
}
