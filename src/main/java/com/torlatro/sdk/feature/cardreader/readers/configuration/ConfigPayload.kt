package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate

/**
 * The payload of a configuration reply: the protocol [state] and, by state, either the reader
 * [commands] with their [context] or the final [namedCommands].
 */
class ConfigPayload(
    val state: String,
    val context: String?,
    val commands: List<ParametrisedCommand>,
    val namedCommands: Map<String, NamedCommand>,
    val softwareUpdate: ReaderSoftwareUpdate,
    val pinByPassSupport: PinByPassSupported,
)
