package com.torlatro.sdk.feature.cardreader.readers.core

import androidx.annotation.Keep
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Represents a parametrized command for card reader communication.
 *
 * A command is built from its hex definition, with named parameters filled in
 * through a [Builder] and an optional checksum.
 *
 * ## Usage
 *
 * ```kotlin
 * val command = ParametrisedCommand.parse(commandHexString)
 * val bytes = command.builder().build()
 * ```
 *
 * @see ParametrisedCommand.parse for loading from hex strings or JSON
 * @see ParametrisedCommand.builder for filling in parameters
 */
@Keep
public interface ParametrisedCommand {
    /**
     * Builder for filling in the parameters of a command.
     */
    public interface Builder {
        /**
         * Whether this command uses a checksum, readable from the builder without the command.
         */
        public val hasChecksum: Boolean

        /**
         * Adds a Byte parameter to replace a named placeholder.
         *
         * @param name Parameter name
         * @param value Byte value to bind to parameter
         * @return This builder for chaining
         */
        public fun param(name: String, value: Byte): Builder

        /**
         * Adds an Int parameter to replace a named placeholder.
         *
         * @param name Parameter name
         * @param value Int value to bind to parameter
         * @return This builder for chaining
         */
        public fun param(name: String, value: Int): Builder

        /**
         * Adds a Long parameter to replace a named placeholder.
         *
         * @param name Parameter name
         * @param value Long value to bind to parameter
         * @return This builder for chaining
         */
        public fun param(name: String, value: Long): Builder

        /**
         * Adds a NumericSequence parameter to replace a named placeholder.
         *
         * @param name Parameter name
         * @param value [NumericSequence] parameter value
         * @return This builder for chaining
         */
        public fun param(name: String, value: NumericSequence): Builder

        /**
         * Builds the final command bytes.
         *
         * @return Command as ByteArray
         */
        public fun build(): ByteArray
    }

    /**
     * For commands parsed from hex this comes from the hasChecksum argument, which defaults to
     * true.
     */
    public val hasChecksum: Boolean

    /**
     * Starts binding parameters by name; the finished bytes come from [Builder.build].
     */
    public fun builder(): Builder

    /**
     * Called by [NamedCommand.serialize] once per command after the count, so [deserialize] must
     * read exactly what this writes.
     */
    @Throws(IOException::class)
    public fun serialize(out: DataOutputStream)

    public companion object {
        /**
         * Creates a parametrized command from JSON.
         *
         * @param command JSONObject containing command definition
         * @return ParametrisedCommand instance
         */
        @Throws(IOException::class, JSONException::class)
        public fun parse(command: JSONObject): ParametrisedCommand = ParametrisedCommandImpl.parse(command)

        /**
         * Creates a parametrized command from a hex string.
         *
         * @param hex Hex-encoded command string
         * @param hasChecksum Whether the command has checksum (default true)
         * @return ParametrisedCommand instance
         */
        @Throws(IOException::class)
        public fun parse(hex: String, hasChecksum: Boolean = true): ParametrisedCommand =
            ParametrisedCommandImpl.parse(hex, hasChecksum)

        // Reads one command as written by [serialize]; [NamedCommand.deserialize] calls it once
        // per counted entry.
        @Throws(IOException::class)
        public fun deserialize(input: DataInputStream): ParametrisedCommand = ParametrisedCommandImpl.deserialize(input)
    }
}
