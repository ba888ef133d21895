/*
 * Declares the contract between a card reader and the code that configures it. The reader exposes
 * its progress through the nested State interfaces, and the configurator drives the reader by
 * sending Command values. Each state carries the data its matching command needs: a session
 * context, batches of parametrised commands with their byte results, and the final named commands,
 * software update and PIN bypass data. A run ends in SetDone with a ReaderConfiguration or in
 * SetFailed with an Error. SetNotConfigured is the command ReaderConfiguratorStarter sends to
 * start a failed configuration over.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate

/**
 * Configures a reader against the backend: the reader reports the [State] steps, the configurator
 * answers each with a [Command].
 */
internal interface ReaderConfigurator : ReaderStateManager {

    /**
     * One configuration run: its session id and the client its requests go through.
     */
    class ConfigurationContext(val session: Long, val networkClient: NetworkClient)

    /**
     * The reasons a configuration run can end in SetFailed, which carries one of these values
     * together with a message.
     */
    enum class Error {
        AuthRequired,
        BackendError,
        EmptyContext,
        EmptyPayload,
        EmptyResponse,
        InvalidConfiguration,
        NetworkError,
        UnsupportedConversation,
    }

    sealed class Command : ReaderCommand {
        /**
         * Opens a run: the message and the session context are handed to the reader together.
         */
        class Start(val message: String, val context: ConfigurationContext) : Command()
        /**
         * Carries reader commands to execute, tagged with the backend's context string so the
         * results can be matched to it later.
         */
        class Batch(val commands: List<ParametrisedCommand>, val context: String) : Command()
        class BatchCommand(val command: ParametrisedCommand.Builder) : Command()
        /**
         * Carries the raw byte results of a batch, with the same context string as the batch they
         * answer.
         */
        class BatchResult(val results: List<ByteArray>, val context: String) : Command()
        /**
         * Hands the reader what the backend returned at the end of the exchange.
         */
        class FinishCommunication(
            val namedCommands: Map<String, NamedCommand>,
            val softwareUpdate: ReaderSoftwareUpdate,
            val pinByPassSupport: PinByPassSupported,
        ) : Command()
        class SetDone(val configuration: ReaderConfiguration) : Command()
        class SetFailed(val error: Error, val message: String) : Command()
        /**
         * Returns the reader to its unconfigured state, which restarts configuration.
         */
        object SetNotConfigured : Command()
    }

    /**
     * The reader's configuration steps, as the configurator reads them.
     */
    interface State : ReaderState.Configuring {
        /**
         * Repeated here so every configuration step exposes the reader's info.
         */
        override val info: CardReaderInfo

        interface Started : State {
            val configurationContext: ConfigurationContext
        }

        /**
         * The reader's results are carried alongside the commands and the context they belong to.
         */
        interface Batch : State {
            val commands: List<ParametrisedCommand>
            val results: List<ByteArray>
            val context: String
        }

        interface BatchResult : State {
            val configurationContext: ConfigurationContext
            val results: List<ByteArray>
            val context: String
        }

        interface CommunicationFinished : State {
            val namedCommands: Map<String, NamedCommand>
            val softwareUpdate: ReaderSoftwareUpdate
            val pinByPassSupport: PinByPassSupported
        }
    }
}
