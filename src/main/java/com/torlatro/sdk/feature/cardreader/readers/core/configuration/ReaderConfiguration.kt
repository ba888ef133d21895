/*
 * Describes a reader's stored configuration: its versions, PIN-bypass support, update status and
 * named commands. Instances are built as ReaderConfigurationImpl. One factory takes the versions
 * from a ReaderSoftwareInfo and a ready command map, while the other decodes the command map from
 * bytes.
 */
package com.torlatro.sdk.feature.cardreader.readers.core.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo
import java.io.ByteArrayInputStream
import java.io.DataInputStream

interface ReaderConfiguration {
    val timestamp: Long
    val softwareVersion: String?
    val firmwareVersion: String?
    val pinByPassSupport: PinByPassSupported
    val softwareUpdate: ReaderSoftwareUpdate
    val namedCommands: Map<String, NamedCommand>

    fun serializeCommands(): ByteArray

    companion object {
        /**
         * Copies softwareVersionName and firmwareVersion out of the info object and passes the
         * command map through unchanged.
         */
        fun create(
            timestamp: Long,
            readerSoftwareInfo: ReaderSoftwareInfo,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: Map<String, NamedCommand>,
        ): ReaderConfiguration = ReaderConfigurationImpl(
            timestamp,
            readerSoftwareInfo.softwareVersionName,
            readerSoftwareInfo.firmwareVersion,
            pinByPassSupport,
            softwareUpdate,
            namedCommands,
        )

        fun create(
            timestamp: Long,
            softwareVersion: String?,
            firmwareVersion: String?,
            pinByPassSupport: PinByPassSupported,
            softwareUpdate: ReaderSoftwareUpdate,
            namedCommands: ByteArray,
        ): ReaderConfiguration {
            val commands = buildMap {
                // The stream holds one unsigned count byte, so at most 255 entries (a byte of -1
                // masks to 255). Each entry is a modified-UTF-8 name from readUTF followed by
                // whatever NamedCommand.deserialize consumes. Truncated input makes these reads
                // throw.
                DataInputStream(ByteArrayInputStream(namedCommands)).use { stream ->
                    repeat(stream.readByte().toInt() and 0xff) {
                        // A repeated name overwrites the earlier entry, so the map can end up
                        // smaller than the count byte says.
                        put(stream.readUTF(), NamedCommand.deserialize(stream))
                    }
                }
            }
            return ReaderConfigurationImpl(
                timestamp,
                softwareVersion,
                firmwareVersion,
                pinByPassSupport,
                softwareUpdate,
                commands,
            )
        }
    }
}
