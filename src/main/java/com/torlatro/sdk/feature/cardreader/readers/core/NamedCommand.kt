/*
 * Pairs a list of parametrised commands with an optional context string and converts it to and
 * from a binary stream; the companion's factory and deserializer both return the internal
 * implementation.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

public interface NamedCommand {
    @Throws(IOException::class)
    public fun serialize(out: DataOutputStream)

    public val commands: List<ParametrisedCommand>
    public val context: String?

    public companion object {
        public fun create(
            commands: List<ParametrisedCommand>,
            context: String? = null,
        ): NamedCommand = NamedCommandImpl(commands, context)

        @Throws(IOException::class)
        public fun deserialize(input: DataInputStream): NamedCommand = NamedCommandImpl.deserialize(input)
    }
}
