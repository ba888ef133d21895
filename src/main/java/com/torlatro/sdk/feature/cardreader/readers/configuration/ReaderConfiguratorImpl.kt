/*
 * Runs the configuration conversation between a card reader and a backend, keeping one observer
 * per reader tag that turns each reader state into a command back to the reader. A NotConfigured
 * reader gets a Start command carrying a new network client and a session stamped from time since
 * boot. Started either applies a stored configuration, replays stored commands or asks the
 * backend, Batch is stepped one command at a time, and the results go back to the backend. Backend
 * answers become Batch, FinishCommunication or SetFailed commands, and CommunicationFinished
 * stores and applies the result. User info and the current session live in one MutableState, and
 * network callbacks act only while their captured session still matches it.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.android.entities.CurrencyId
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.cardreader.readers.storage.ConfigurationStorage
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException

/**
 * Holds the per-tag observers. register and forget both take the lock on this instance, so the map
 * stays consistent when they are called from different threads.
 */
internal class ReaderConfiguratorImpl(
    private val storage: ConfigurationStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val translations: Translations,
    private val eventsLoop: EventsLoop
) : ReaderConfigurator {

    /**
     * Keyed by the reader tag. A tag holds at most one observer at a time because register rejects
     * duplicates.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The entry is removed under the lock, but unregister runs after the lock is released. An
     * unknown tag returns null, so the call does nothing.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    /**
     * A second registration under the same tag throws AssertionError before any observer is built.
     * The new observer is put into the map under the lock and attached to the events loop only
     * after the lock is released. The validator factory is passed as a constructor reference, so a
     * fresh validator is built for each backend response.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(
                tag,
                reader,
                storage,
                networkModule,
                appInfo,
                platform,
                locationInfo,
                userConfig,
                translations,
                ConfigurationValidator.Companion::create
            ).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    /**
     * Reacts to one reader's states and the user config, and sends that reader the next
     * configuration command. Both observers are attached to the same events loop, and every change
     * goes through the state field.
     */
    internal class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val storage: ConfigurationStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platform: Platform,
        private val locationInfo: LocationInfo,
        private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig>,
        private val translations: Translations,
        private val configurationValidatorFactory: (CardReaderInfo) -> ConfigurationValidator,
        private val responseParser: ResponseParser = ResponseParser.create(),
    ) {

        /**
         * id and infoHash, together with the tag, key the stored configuration. currency is sent
         * only in RESPONSE_FROM_READER requests.
         */
        internal class UserInfo(
            val id: String,
            val infoHash: String,
            val currency: CurrencyId
        )

        /**
         * A session of 0 means no conversation is running. Any other value is the timeSinceBoot
         * reading taken when the reader reported NotConfigured.
         */
        sealed class State(val userInfo: UserInfo?, val session: Long) {

            class UserSessionState(userInfo: UserInfo?, session: Long) : State(userInfo, session)
        }

        /**
         * Starts with no user and no session, so a backend callback can only match after a
         * NotConfigured state has set a session.
         */
        private val state = MutableState.create<State>(State.UserSessionState(null, 0L))

        /**
         * Each reducer runs inside state.update and sends reader commands from there. Any other
         * reader state clears the session through cleanupSession, so callbacks from that
         * conversation that arrive later no longer match and are dropped.
         */
        private val readerStateObserver = StateObserver<ReaderState> { readerState ->
            state.update { current ->
                when (readerState) {
                    is ReaderState.NotConfigured -> reduce(current, readerState)
                    is ReaderConfigurator.State.Started -> reduce(current, readerState)
                    is ReaderConfigurator.State.BatchResult -> reduce(current, readerState)
                    is ReaderConfigurator.State.Batch -> reduce(current, readerState)
                    is ReaderConfigurator.State.CommunicationFinished -> reduce(current, readerState)
                    else -> cleanupSession(current)
                }
            }
        }

        /**
         * User info is built only when the config, its userInfo and its userUUID are all non-null.
         * A missing hash becomes an empty string. The session is carried over, so a user change
         * does not end a running conversation.
         */
        private val userConfigObserver = StateObserver<UserConfig?> { config ->
            val configUserInfo = config?.userInfo
            val userUUID = configUserInfo?.userUUID
            val userInfo = if (config != null && configUserInfo != null && userUUID != null) {
                UserInfo(userUUID, config.userInfoHash.orEmpty(), configUserInfo.currency)
            } else {
                null
            }
            state.update { State.UserSessionState(userInfo, it.session) }
        }

        /**
         * Example: a state with session 48211 becomes a new state with the same user and session
         * 0. A state whose session is already 0 is returned as the same instance.
         */
        fun cleanupSession(it: State) = when (it.session) {
            0L -> it
            else -> State.UserSessionState(it.userInfo, 0L)
        }

        /**
         * Adds the user config observer before the reader observer.
         */
        fun register(eventsLoop: EventsLoop) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        /**
         * Removes both observers. A callback already in flight can still call into state
         * afterwards.
         */
        fun unregister() {
            userConfig.removeObserver(userConfigObserver)
            reader.state.removeObserver(readerStateObserver)
        }

        /**
         * Opens a session. Its id comes from timeSinceBoot, and a new CardPayment client is
         * bundled with it into the context the reader echoes back in later states. The returned
         * state replaces the session, so callbacks from any earlier session stop matching.
         */
        private fun reduce(
            current: State,
            readerState: ReaderState.NotConfigured
        ): State {
            val session = platform.clock.timeSinceBoot
            val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_display_reading_card)
            val configurationContext = networkModule
                .createNetworkClient(Service.CardPayment, Scope.Payment)
                .let { ReaderConfigurator.ConfigurationContext(session, it) }
            reader.command(ReaderConfigurator.Command.Start(message, configurationContext))
            return State.UserSessionState(current.userInfo, session)
        }

        /**
         * Checks run in this order: user present, then stored configuration, then connectivity,
         * then stored commands, then a fresh backend request. The state is always returned
         * unchanged.
         */
        private fun reduce(
            current: State,
            readerState: ReaderConfigurator.State.Started
        ): State {
            if (current.userInfo == null) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, message))
            } else {
                // Looks up the configuration under tag, user id, info hash and 22. store uses the
                // same 22, so the two calls must keep matching arguments.
                val configuration = storage.get(tag, current.userInfo.id, current.userInfo.infoHash, 22)
                // Stored data is applied only if the reader model allows skipping and the
                // configuration is current for the reader's software at the present wall time.
                if (configuration != null &&
                    readerState.info.model.canSkipConfiguration &&
                    configuration.isUpToDate(platform.clock.currentWallTime, readerState.info.software)
                ) {
                    Log.readerConfigurator.d("Configuration is up to date. Skip backend request")
                    reader.command(ReaderConfigurator.Command.SetDone(configuration))
                } else if (networkModule.connection is Connection.Disconnected) {
                    val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_network_error)
                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, message))
                } else {
                    // Stored CONFIGURATION commands are replayed only when they also carry a
                    // context. Without one, the backend is asked from scratch.
                    val configurationCommand =
                        configuration?.namedCommands?.get("CONFIGURATION")
                    if (configurationCommand != null && configurationCommand.context != null) {
                        reader.command(
                            ReaderConfigurator.Command.Batch(
                                configurationCommand.commands,
                                configurationCommand.context!!
                            )
                        )
                    } else {
                        // Asks the backend which commands the reader should run, sending the
                        // serial and the model identifier for the reader's capabilities.
                        val request = ConfigRequest
                            .create(appInfo, platform.info, locationInfo.lastKnown)
                            .serial(readerState.info.serial)
                            .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                            .protocolState("READY_TO_ISSUE_COMMAND")
                        // Uses the client from the context created at Start and tags the callback
                        // with the current session.
                        sendRequest(
                            configurationUrl(readerState.info.model),
                            readerState.configurationContext,
                            current.session,
                            readerState.info,
                            request.build()
                        )
                    }
                }
            }
            return current
        }

        /**
         * Here connectivity is checked before the user, the reverse of the Started order. The
         * reader's results go back to the backend.
         */
        private fun reduce(
            current: State,
            readerState: ReaderConfigurator.State.BatchResult
        ): State {
            if (networkModule.connection is Connection.Disconnected) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_network_error)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, message))
            } else if (current.userInfo == null) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, message))
            } else {
                // Adds the reader's batch results, the user's currency name and the context the
                // backend issued with the batch.
                val request = ConfigRequest
                    .create(appInfo, platform.info, locationInfo.lastKnown)
                    .serial(readerState.info.serial)
                    .identifier(readerState.info.model.identifier(readerState.info.capabilities))
                    .protocolState("RESPONSE_FROM_READER")
                    .responses(readerState.results)
                    .currency(current.userInfo.currency.name)
                    .context(readerState.context)
                sendRequest(
                    configurationUrl(readerState.info.model),
                    readerState.configurationContext,
                    current.session,
                    readerState.info,
                    request.build()
                )
            }
            return current
        }

        /**
         * The callback captures the session and reader info so that the answer can be checked
         * against the live session when it arrives. The request is logged only after it has been
         * handed to the client.
         */
        private fun sendRequest(
            endpoint: String,
            context: ReaderConfigurator.ConfigurationContext,
            session: Long,
            info: CardReaderInfo,
            request: String
        ) {
            context.networkClient.request(endpoint, request, ConfigurationCallback(session, info))
            Log.readerConfigurator.d("App -> Backend $request")
        }

        /**
         * Sends one command per state update, chosen by how many results have come back. Example:
         * 3 commands with 1 result sends commands[1], and 3 results sends BatchResult with all of
         * them. Each command must be a ParametrisedCommand for the cast to succeed.
         */
        private fun reduce(
            current: State,
            readerState: ReaderConfigurator.State.Batch
        ): State {
            when {
                readerState.results.size < readerState.commands.size -> {
                    val index = readerState.results.size
                    val command = readerState.commands[index] as ParametrisedCommand
                    reader.command(ReaderConfigurator.Command.BatchCommand(command.builder()))
                }
                else -> reader.command(
                    ReaderConfigurator.Command.BatchResult(
                        readerState.results,
                        readerState.context
                    )
                )
            }
            return current
        }

        /**
         * Builds the configuration from wall time, reader software and the backend's named
         * commands, PIN bypass support and software update. It is stored before SetDone, so the
         * next Started state for this tag and user can reuse it.
         */
        private fun reduce(
            current: State,
            readerState: ReaderConfigurator.State.CommunicationFinished
        ): State {

            if (current.userInfo == null) {
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.AuthRequired, message))
            } else {
                val configuration = ReaderConfiguration.create(
                    platform.clock.currentWallTime,
                    readerState.info.software,
                    readerState.pinByPassSupport,
                    readerState.softwareUpdate,
                    readerState.namedCommands
                )
                storage.store(tag, current.userInfo.id, current.userInfo.infoHash, 22, configuration)
                reader.command(
                    ReaderConfigurator.Command.SetDone(configuration)
                )
            }

            return current
        }

        /**
         * An inner class so that it can reach state, reader and translations. Both methods compare
         * the captured session with the current one inside state.update and return the state
         * unchanged, so the callback only ever issues commands.
         */
        internal inner class ConfigurationCallback(
            val session: Long,
            val readerInfo: CardReaderInfo
        ) : NetworkClient.Callback {

            /**
             * A transport failure is reported as a NetworkError only when it belongs to the live
             * session. Otherwise it is only logged.
             */
            override fun onFailure(e: IOException) {
                Log.readerConfigurator.e("Request failed", e)
                state.update {
                    when (session) {
                        it.session -> {
                            val message =
                                translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_network_error)
                            reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, message))
                            it
                        }
                        else -> it
                    }
                }
            }

            /**
             * Responses for a stale or cleared session are ignored.
             */
            override fun onResponse(response: NetworkClient.Response) {
                state.update {
                    when (session) {
                        it.session -> processResponse(readerInfo, response).let { _ -> it }
                        else -> it
                    }
                }
            }
        }

        /**
         * Maps the backend's answer to exactly one reader command. Empty body, non-200 status,
         * missing payload, missing context, failed validation and unknown protocol state each fail
         * with their own error.
         */
        fun processResponse(readerInfo: CardReaderInfo, response: NetworkClient.Response) {
            try {
                when {
                    response.isSuccessful() -> {
                        val body = response.body()
                        Log.readerConfigurator.d("App <- Backend $body")
                        when {
                            // A null or empty body fails as EmptyResponse without being parsed.
                            body.isNullOrEmpty() -> {
                                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyResponse, message))
                            }
                            else -> responseParser.parse(body).let {
                                when {
                                    // The status checked here is the one parsed from the body,
                                    // separate from the HTTP check above.
                                    it.status != 200 -> {
                                        val message =
                                            translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.BackendError, message))
                                        // Only 5xx statuses invalidate the URL. Example: 503
                                        // invalidates it, while 404 only fails the reader.
                                        if (it.status in 500..599) response.invalidateUrl()
                                    }
                                    !it.hasPayload -> {
                                        val message =
                                            translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyPayload, message))
                                    }
                                    else -> it.payload(ConfigPayloadParser()).let {
                                        Log.readerConfigurator.d("Processing new protocol state: ${it.state}")
                                        when (it.state) {
                                            "ISSUE_READER_COMMAND" -> {
                                                val context = it.context
                                                // The context is needed later to build the
                                                // RESPONSE_FROM_READER request, so a batch without
                                                // one fails as EmptyContext.
                                                if (context != null) {
                                                    reader.command(
                                                        ReaderConfigurator.Command.Batch(
                                                            it.commands,
                                                            context
                                                        )
                                                    )
                                                } else {
                                                    val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                                    reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.EmptyContext, message))
                                                }
                                            }
                                            "COMMUNICATION_FINISHED" -> if (configurationValidatorFactory(
                                                    readerInfo
                                                ).isValid(it)
                                            ) reader.command(
                                                ReaderConfigurator.Command.FinishCommunication(
                                                    it.namedCommands,
                                                    it.softwareUpdate,
                                                    it.pinByPassSupport
                                                )
                                            )
                                            else {
                                                Log.readerConfigurator.e("Configuration response payload is not valid")
                                                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.InvalidConfiguration, message))
                                            }
                                            else -> {
                                                Log.readerConfigurator.e("Unsupported conversation ${it.state}")
                                                val message =
                                                    translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                                                reader.command(
                                                    ReaderConfigurator.Command.SetFailed(
                                                        ReaderConfigurator.Error.UnsupportedConversation,
                                                        message
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // A non-successful HTTP response fails as BackendError without reading the
                        // body.
                        Log.readerConfigurator.d("App <- Backend http code: ${response.code}")
                        val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_failed)
                        reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.BackendError, message))
                    }
                }
            } catch (e: IOException) {
                // An IOException while reading or parsing the response is reported to the reader
                // as a network error, not a backend error.
                Log.readerConfigurator.e("Response processing failed", e)
                val message = translations.translate(Translations.LocaleSource.Account, R.string.reader_configuration_network_error)
                reader.command(ReaderConfigurator.Command.SetFailed(ReaderConfigurator.Error.NetworkError, message))
            }
        }

    }
}
