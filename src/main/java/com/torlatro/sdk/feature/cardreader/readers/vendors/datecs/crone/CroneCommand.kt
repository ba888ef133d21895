/*
 * Defines the view over one framed reader command: decoded header fields, payload access as bytes,
 * a sequence or a TLV reader, and output either straight to a Bluetooth characteristic writer or
 * wrapped into a request container. The wrap factory lets callers view an existing byte array
 * without building a new frame.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.bluetooth.CharacteristicValueWriter
import com.torlatro.sdk.feature.cardreader.readers.TlvReader
import com.torlatro.sdk.feature.cardreader.readers.storage.ChannelEncryption
import java.io.IOException

internal interface CroneCommand {
    val sequence: Short
    val command: Int
    val status: Int
    val size: Int
    val isValid: Boolean
    /**
     * The implementation sets this exactly when the sequence byte is zero.
     */
    val isEvent: Boolean

    fun asSequence(): Sequence<Byte>
    operator fun get(index: Int): Byte
    fun rawData(): ByteArray
    fun tlvReader(): TlvReader

    @Throws(IOException::class)
    fun write(writer: CharacteristicValueWriter)
    /**
     * With a null encryption the implementation wraps the raw frame bytes unchanged; otherwise it
     * passes the encryption, session and sequence along.
     */
    fun encrypt(encryption: ChannelEncryption?, session: Int): RequestContainer

    override fun toString(): String

    companion object {
        fun wrap(
            data: ByteArray,
            offset: Int = 0,
            size: Int = data.size
        ): CroneCommand = CroneCommandImpl(data, offset, size)
    }
}
