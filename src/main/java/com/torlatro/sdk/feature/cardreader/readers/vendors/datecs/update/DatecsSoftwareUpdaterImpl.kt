/*
 * Drives the software update of Datecs readers by watching each registered reader's state and
 * answering with update commands. The manager keeps one observer per tag and creates observers
 * only for Datecs models. Each observer subscribes to its reader's state on the events loop. On
 * start, it reuses a stored update whose hash matches the session, or else fetches an update over
 * the network, stores it and restarts. It then runs the commands one batch step at a time. After
 * the last one it sends the finalize command, arms a reboot timeout and reports the results.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update
import com.torlatro.sdk.feature.cardreader.readers.storage.UpdateStorage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.concurrent.TimeUnit

internal class DatecsSoftwareUpdaterImpl(
    private val storage: UpdateStorage,
    private val networkModule: NetworkModule,
    private val appInfo: AppInfo,
    private val platformInfo: PlatformInfo,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {
    /**
     * Observers are keyed by tag. Access is guarded by synchronized(this) in register and forget.
     */
    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    override fun forget(tag: String) {
        // Removal happens under the lock, but unregistering runs outside it. An unknown tag yields
        // null, so nothing is unregistered.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    /**
     * Only the four Datecs models get an observer, and other models are ignored. A duplicate tag
     * throws AssertionError before any observer is made. A new observer is stored under the lock
     * and subscribed after the lock is released.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader): Unit = when (model) {
        ReaderModel.DatecsV3, ReaderModel.DatecsV1, ReaderModel.DatecsV2, ReaderModel.DatecsTouchV1 -> synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '${tag}' already registered")
            ReaderStateObserver(tag, reader, storage, networkModule, appInfo, platformInfo, locationInfo, eventsLoop).also { observers[tag] = it }
        }.register()
        else -> Unit
    }

    class ReaderStateObserver(
        private val tag: String,
        private val reader: Reader,
        private val storage: UpdateStorage,
        private val networkModule: NetworkModule,
        private val appInfo: AppInfo,
        private val platformInfo: PlatformInfo,
        private val locationInfo: LocationInfo,
        private val eventsLoop: EventsLoop,
    ) {
        private val logger = Log.readerUpdater.get(tag)
        /**
         * Task names include the tag so that each reader's timers on the shared events loop can be
         * cancelled or replaced independently.
         */
        private val rebootTask = "reboot-task-${tag}"
        private val batchDelayTask = "batch-delay-task-${tag}"

        /**
         * Routes only the four update states. Any other reader state is ignored.
         */
        private val readerStateObserver: StateObserver<ReaderState> = object : StateObserver<ReaderState> {
            override fun onNext(newState: ReaderState) {
                when (newState) {
                    is DatecsReader.State.UpdateStarted -> onStarted(newState)
                    is DatecsReader.State.UpdateBatch -> onBatch(newState)
                    is DatecsReader.State.UpdateRebooting -> onRebooting(newState)
                    is DatecsReader.State.UpdateApplying -> onApplying(newState)
                    else -> Unit
                }
            }
        }

        /**
         * When the reader is applying the update, it is told to reconnect. The state's contents
         * are not used.
         */
        private fun onApplying(state: DatecsReader.State.UpdateApplying) =
            reader.command(DatecsSoftwareUpdater.Command.Reconnect)

        /**
         * Runs one step. The result count is the index of the next command, so with 2 results out
         * of 5 commands, command 2 runs next. Once the results reach the command count, the
         * finalize command is sent through SetRebooting.
         */
        private fun onBatch(state: DatecsReader.State.UpdateBatch) {
            // A batch state must carry an InProgress status. Any other status throws
            // AssertionError.
            val updateStatus = state.stats.updateStatus as? DatecsSoftwareUpdater.Status.InProgress
                ?: throw AssertionError("Not expected status [${state.stats.updateStatus}] for current state $state")
            val currentIndex = updateStatus.results.size
            if (currentIndex < updateStatus.commands.size) {
                val command = updateStatus.commands[currentIndex].builder()
                when {
                    state.info.model == ReaderModel.DatecsV2 -> {
                        // Commands to DatecsV2 readers are sent with a delay
                        eventsLoop.cancel(batchDelayTask)
                        eventsLoop.schedule(batchDelayTask, 750, TimeUnit.MILLISECONDS) {
                            reader.command(DatecsSoftwareUpdater.Command.RunCommand(command))
                        }
                    }
                    else -> reader.command(DatecsSoftwareUpdater.Command.RunCommand(command))
                }
            } else {
                reader.command(DatecsSoftwareUpdater.Command.SetRebooting(updateStatus.context.finalizeCommand.builder()))
            }
        }

        /**
         * A start whose status already holds a command list only moves the reader into batch mode.
         */
        private fun onInProgress() = reader.command(DatecsSoftwareUpdater.Command.SetBatch)

        private fun onPreparing(state: DatecsReader.State.UpdateStarted, updateStatus: DatecsSoftwareUpdater.Status.Preparing) {
            // The session id as text is the key compared with a stored update's hash.
            val hash = updateStatus.context.session.toString()
            // With no stored update, or one whose hash differs from this session, the reader's
            // responses are posted to fetch an update. A stored update with a matching hash is
            // reused without any network use.
            when (val update = storage.get(tag)) {
                null -> {
                    // The offline check comes before the request is built, so the update fails
                    // with NetworkError right away.
                    if (networkModule.connection is Connection.Disconnected) {
                        reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.NetworkError))
                        return
                    }
                    // The request carries app, platform and last known location data, plus the
                    // session's context, the reader's responses and its serial.
                    val requestBody = UpdateRequest.Factory
                        .create(appInfo, platformInfo, locationInfo.lastKnown)
                        .context(updateStatus.context.context)
                        .responses(updateStatus.responses)
                        .protocolState("RESPONSE_FROM_READER")
                        .serial(state.info.serial)
                    // FetchCallback receives the session hash and reports back through
                    // onRequestSucceed or onRequestFailed.
                    sendRequest(updateStatus.context.networkClient, requestBody, FetchCallback(logger, ::onRequestSucceed, ::onRequestFailed, hash))
                }
                else -> when {
                    update.hash == hash -> {
                        // The stored update's context replaces the session's context. The session
                        // id, finalize command and client come from the current status.
                        val context = DatecsSoftwareUpdater.UpdateContext(
                            session = updateStatus.context.session,
                            context = update.context,
                            finalizeCommand = updateStatus.context.finalizeCommand,
                            networkClient = updateStatus.context.networkClient
                        )
                        reader.command(DatecsSoftwareUpdater.Command.SetInProgress(update.commands, context))
                    }
                    else -> {
                        if (networkModule.connection is Connection.Disconnected) {
                            reader.command(DatecsSoftwareUpdater.Command.SetFailed(UpdateReaderError.NetworkError))
                            return
                        }
                        val requestBody = UpdateRequest.Factory
                            .create(appInfo, platformInfo, locationInfo.lastKnown)
                            .context(updateStatus.context.context)
                            .responses(updateStatus.responses)
                            .protocolState("RESPONSE_FROM_READER")
                            .serial(state.info.serial)
                        sendRequest(updateStatus.context.networkClient, requestBody, FetchCallback(logger, ::onRequestSucceed, ::onRequestFailed, hash))
                    }
                }
            }
        }

        /**
         * Arms a 120-second timer that sends RebootTimeout. If online, it then reports the
         * collected results. When offline, no report is sent, but the timer still runs.
         */
        private fun onRebooting(state: DatecsReader.State.UpdateRebooting) {
            val updateStatus = state.stats.updateStatus as? DatecsSoftwareUpdater.Status.InProgress
                ?: throw AssertionError("Not expected status [${state.stats.updateStatus}] for current state $state")

            eventsLoop.schedule(rebootTask, 120, TimeUnit.SECONDS) {
                reader.command(DatecsSoftwareUpdater.Command.RebootTimeout)
            }

            when {
                networkModule.connection is Connection.Disconnected -> Unit
                else -> {
                    val requestBody = UpdateRequest.Factory
                        .create(appInfo, platformInfo, locationInfo.lastKnown)
                        .context(updateStatus.context.context)
                        .responses(updateStatus.results)
                        .protocolState("RESPONSE_FROM_READER")
                        .serial(state.info.serial)
                    // ReportCallback gets only the logger and no handler that issues reader
                    // commands.
                    sendRequest(updateStatus.context.networkClient, requestBody, ReportCallback(logger))
                }
            }
        }

        /**
         * Fetch failure handler, which fails the update with the given error.
         */
        fun onRequestFailed(error: UpdateReaderError) {
            reader.command(DatecsSoftwareUpdater.Command.SetFailed(error))
        }

        fun onRequestSucceed(update: Update) {
            // The update is stored under this tag before Restart, so the next Preparing pass can
            // find it in storage.
            storage.store(tag, update)
            reader.command(DatecsSoftwareUpdater.Command.Restart)
        }

        /**
         * A started update is either Preparing, which still needs commands, or InProgress, which
         * already holds them. Any other status throws.
         */
        private fun onStarted(state: DatecsReader.State.UpdateStarted) = when (val updateStatus = state.stats.updateStatus) {
            is DatecsSoftwareUpdater.Status.Preparing -> onPreparing(state, updateStatus)
            is DatecsSoftwareUpdater.Status.InProgress -> onInProgress()
            else -> throw AssertionError("Not expected status [$state] for current state $state")
        }

        private fun sendRequest(client: NetworkClient, requestBody: UpdateRequest, callback: NetworkClient.Callback) =
            client.request(REQUESTS_URL, requestBody.build(), callback)

        /**
         * Subscribes together with the events loop that also runs this observer's timers. The
         * manager calls it once per tag, and forget undoes it.
         */
        fun register() = reader.state.addObserver(readerStateObserver, eventsLoop)

        fun unregister() = reader.state.removeObserver(readerStateObserver)

        companion object {
            private const val REQUESTS_URL = "datecs/readersoftware/update"
        }
    }
}
