/*
 * Checks, for each registered reader, whether its software needs an update. An Observer per reader
 * follows the reader's state on the loop. On FetchUpdateDescriptors it either answers
 * Done(UpToDate) right away or posts the reader's serial and identifier to the backend. A valid
 * reply stores the finalize command and sends the descriptor commands as a Batch. Each
 * FetchUpdateDescriptorsBatch state then triggers the next RunCommand until every command has a
 * result, and Done(Preparing) ends the fetch. A clock-based session stamp drops replies of an
 * earlier fetch. Every failure sends Failed with a translated message.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.R
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.meta.Platform
import org.json.JSONObject
import java.io.IOException

/**
 * Path requested on the CardPayment client.
 */
private const val DESCRIPTORS_URL = "datecs/readersoftware/descriptors"

/**
 * Asks the backend for the reader's update descriptors when the configuration says an update is
 * available or necessary, runs the descriptor commands it gets on the reader one by one, and
 * reports the collected results as a [DatecsSoftwareUpdater.Status.Preparing] status. Without an
 * update the status is [ReaderUpdateStatus.UpToDate].
 */
internal class DatecsUpdateDescriptorsFetcherImpl(
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val loop: EventsLoop,
    private val debugger: UpdateDebugger,
) : DatecsUpdateDescriptorsFetcher {

    /**
     * Keyed by device address; reads and writes are synchronized on this.
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val observer = Observer(reader)
        synchronized(this) {
            // A second register for the same address throws. The observer is only attached after
            // the map entry exists.
            if (observers.containsKey(deviceAddress)) throw AssertionError("Reader with tag '$deviceAddress' already registered")
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, loop)
    }

    override fun forget(deviceAddress: String) {
        // Removes under the lock and detaches outside it. An unknown address does nothing.
        synchronized(this) { observers.remove(deviceAddress) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }

    private inner class Observer(private val reader: Reader) : StateObserver<ReaderState> {
        /**
         * The client and the finalize command of the running fetch; a reply of an earlier fetch
         * no longer matches [session].
         */
        private var session = 0L
        private var client: NetworkClient? = null
        private var finalizeCommand: com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand? = null

        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsReader.State.FetchUpdateDescriptors -> onFetch(state)
                is DatecsReader.State.FetchUpdateDescriptorsBatch -> onBatch(state)
                else -> session = 0L
            }
        }

        private fun onFetch(state: DatecsReader.State.FetchUpdateDescriptors) {
            when (state.configuration.softwareUpdate) {
                // Only these two values lead to a backend request.
                ReaderSoftwareUpdate.Available, ReaderSoftwareUpdate.Necessary -> Unit
                else -> {
                    debugger.onUpdateStatus(state.info.serial, ReaderUpdateStatus.UpToDate.toString())
                    reader.command(DatecsUpdateDescriptorsFetcher.Command.Done(ReaderUpdateStatus.UpToDate))
                    return
                }
            }
            // Without a connection it fails at once with NetworkError and sends no request.
            if (networkModule.connection is Connection.Disconnected) return fail(ReaderConfigurator.Error.NetworkError)
            // Stamps this fetch. Say one fetch starts at 1000 and a later one at 2500: when the
            // first reply arrives, 1000 no longer equals the session and the reply is ignored.
            val session = Platform.clock.timeSinceBoot
            this.session = session
            // Kept for the UpdateContext handed on in onBatch.
            val client = networkModule.createNetworkClient(Service.CardPayment, Scope.Payment).also { this.client = it }
            val request = JSONObject()
                .put("READER_SERIAL", state.info.serial)
                .put("READER_IDENTIFIER", state.info.model.identifier(state.info.capabilities))
                .put("EMV_PROTOCOL_STATE", "READY_TO_ISSUE_COMMAND")
            client.request(DESCRIPTORS_URL, request.toString(), object : NetworkClient.Callback {
                // Callbacks move to the loop and act only if their session is still current.
                override fun onFailure(e: IOException) = loop.post { if (this@Observer.session == session) fail(ReaderConfigurator.Error.NetworkError) }

                override fun onResponse(response: NetworkClient.Response) {
                    // The body is read in the callback; only the string is posted to the loop.
                    val body = response.body()
                    loop.post { if (this@Observer.session == session) onDescriptors(response.isSuccessful(), body) }
                }
            })
        }

        /**
         * Checks in this order: HTTP failure gives BackendError, an empty body EmptyResponse, an
         * envelope status other than 200 BackendError, no payload EmptyPayload, no context
         * EmptyContext, a state other than ISSUE_READER_COMMAND UnsupportedConversation, and no
         * finalize command EmptyPayload. A parse IOException gives BackendError.
         */
        private fun onDescriptors(successful: Boolean, body: String?) {
            if (!successful) return fail(ReaderConfigurator.Error.BackendError)
            if (body.isNullOrEmpty()) return fail(ReaderConfigurator.Error.EmptyResponse)
            try {
                val response = ResponseParser.create().parse(body)
                if (response.status != 200) return fail(ReaderConfigurator.Error.BackendError)
                if (!response.hasPayload) return fail(ReaderConfigurator.Error.EmptyPayload)
                val payload = response.payload(UpdatePayloadParser())
                val context = payload.context ?: return fail(ReaderConfigurator.Error.EmptyContext)
                if (payload.state != "ISSUE_READER_COMMAND") return fail(ReaderConfigurator.Error.UnsupportedConversation)
                // Stored for onBatch, which puts it into the final status.
                finalizeCommand = payload.finalizeCommand ?: return fail(ReaderConfigurator.Error.EmptyPayload)
                reader.command(DatecsUpdateDescriptorsFetcher.Command.Batch(context, payload.commands))
            } catch (e: IOException) {
                fail(ReaderConfigurator.Error.BackendError)
            }
        }

        private fun onBatch(state: DatecsReader.State.FetchUpdateDescriptorsBatch) {
            // Runs the command whose index equals the number of results so far. With 3 commands
            // and 1 result, commands[1] runs next; once there are 3 results the fetch finishes.
            if (state.results.size < state.commands.size) {
                reader.command(DatecsUpdateDescriptorsFetcher.Command.RunCommand(state.commands[state.results.size].builder()))
                return
            }
            // Client and finalize command are only set by a successful onFetch and onDescriptors;
            // without them it fails.
            val client = client ?: return fail(ReaderConfigurator.Error.NetworkError)
            val finalize = finalizeCommand ?: return fail(ReaderConfigurator.Error.EmptyPayload)
            // Carries the session stamp, backend context, finalize command and the same client, so
            // the next update step can continue this conversation.
            val status = DatecsSoftwareUpdater.Status.Preparing(
                state.results,
                DatecsSoftwareUpdater.UpdateContext(session, state.context, finalize, client)
            )
            debugger.onUpdateStatus(state.info.serial, status.toString())
            reader.command(DatecsUpdateDescriptorsFetcher.Command.Done(status))
        }

        private fun fail(error: ReaderConfigurator.Error) {
            // Cleared first, so any later reply of this fetch is ignored.
            session = 0L
            // NetworkError gets its own message; every other error gets the generic one, in the
            // account's locale.
            val text = if (error == ReaderConfigurator.Error.NetworkError) R.string.reader_configuration_network_error else R.string.reader_configuration_failed
            val message = translations.translate(Translations.LocaleSource.Account, text)
            reader.command(DatecsUpdateDescriptorsFetcher.Command.Failed(error, message))
        }
    }
}
