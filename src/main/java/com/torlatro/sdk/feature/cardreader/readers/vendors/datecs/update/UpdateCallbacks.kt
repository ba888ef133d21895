/*
 * Turns replies from the reader update backend into results. FetchCallback checks a fetch reply in
 * a fixed order: HTTP success, a non-empty body, the status inside the body, a payload, the
 * protocol state, a context and a non-empty command list. It calls onSuccess only when every check
 * passes; otherwise it calls onFailed with the reason for the first check that fails.
 * ReportCallback only logs how a report went. The file also declares the lazily created
 * ReaderUpdater log.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.ResponseParser
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.cardreader.readers.storage.Update
import java.io.IOException

/**
 * Created on first use, then reused for every later access.
 */
internal val Log.Companion.readerUpdater: Log by lazy { Log.get("ReaderUpdater") }

/**
 * Reads the reply holding the update's commands: [onSuccess] gets them as an [Update] stored under
 * [hash], [onFailed] the reason when the reply has none.
 */
internal class FetchCallback(
    private val logger: Log,
    private val onSuccess: (Update) -> Unit,
    private val onFailed: (UpdateReaderError) -> Unit,
    private val hash: String,
) : NetworkClient.Callback {

    /**
     * A transport failure, where no reply arrived, is reported as NetworkError.
     */
    override fun onFailure(e: IOException) {
        logger.e("Update request failed", e)
        onFailed(UpdateReaderError.NetworkError)
    }

    override fun onResponse(response: NetworkClient.Response) {
        val body = response.body()
        // A missing or empty body takes priority over the HTTP status. A failed reply with no body
        // gives EmptyResponse, and a failed reply with a body gives BackendError.
        if (!response.isSuccessful() || body.isNullOrEmpty()) return onFailed(if (body.isNullOrEmpty()) UpdateReaderError.EmptyResponse else UpdateReaderError.BackendError)
        try {
            val parsed = ResponseParser.create().parse(body)
            when {
                // The status inside the parsed body is checked apart from the HTTP status. A 2xx
                // reply whose body reports another status still fails as BackendError.
                parsed.status != 200 -> onFailed(UpdateReaderError.BackendError)
                !parsed.hasPayload -> onFailed(UpdateReaderError.EmptyPayload)
                else -> {
                    val payload = parsed.payload(UpdatePayloadParser())
                    val context = payload.context
                    when {
                        // Only ISSUE_READER_COMMAND is accepted. Any other state ends as
                        // UnsupportedConversation before the context or commands are looked at.
                        payload.state != "ISSUE_READER_COMMAND" -> onFailed(UpdateReaderError.UnsupportedConversation)
                        context == null -> onFailed(UpdateReaderError.EmptyContext)
                        payload.commands.isEmpty() -> onFailed(UpdateReaderError.EmptyCommands)
                        else -> onSuccess(Update(context, payload.commands, hash))
                    }
                }
            }
        } catch (e: IOException) {
            // Parse errors thrown as IOException end here, including the ones UpdatePayloadParser
            // raises for bad JSON. They are reported as BackendError.
            logger.e("Update response is not readable", e)
            onFailed(UpdateReaderError.BackendError)
        }
    }
}

/**
 * Takes the reply to a report of the update's results; nothing follows from it but a log line.
 */
internal class ReportCallback(private val logger: Log) : NetworkClient.Callback {
    override fun onFailure(e: IOException) = logger.e("Update report failed", e)

    override fun onResponse(response: NetworkClient.Response) = logger.d("Update report sent: ${response.isSuccessful()}")
}
