package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.client.Protocol
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.client.RequestResponseDispatcher
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.PrinterStatus
import com.landavik.digitax.core.api.digitax.model.ExceptionMessageData
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.debugStringFromCtor
import com.landavik.digitax.core.util.safeSend
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.StateFlow

class DefaultTaximeterClient
    (
    private val protocol: Protocol,
    private val requestResponseDispatcher: RequestResponseDispatcher,
    private val messageFactory: MessageFactory,
    private val scope: CoroutineScope,
    private val receiveWorkerContext: CoroutineContext,
    private val sendWorkerContext: CoroutineContext,
) : DigitaxTaximeterClient {

    companion object {
        private const val TAG = "DigitaxTaximeterClient"
        private const val RECONNECTION_DELAY_MS = 1000L
        private const val MIN_WAIT_SEND_REQUEST_DURATION_MS = 1000L
        private const val WAIT_FOR_STATUS_TIMEOUT = 10_000L
        private const val CHECK_PRINTER_STATUS_INTERVAL_MS = 2000L
        private const val MIN_PRINT_TIME_MS = 5000L
    }

    constructor(
        protocol: Protocol,
        requestResponseDispatcher: RequestResponseDispatcher,
        messageFactory: MessageFactory,
        scope: CoroutineScope,
    ) : this(
        protocol,
        requestResponseDispatcher,
        messageFactory,
        scope,
        Executors.newSingleThreadExecutor().asCoroutineDispatcher() + CoroutineName("receiveWorker"),
        Executors.newSingleThreadExecutor().asCoroutineDispatcher() + CoroutineName("sendWorker"),
    )

    // Holds at most 20 pending entries; once it is full, queueRequests suspends in send until the
    // worker takes one.
    private val sendChannel = Channel<RequestEntry>(20)

    override val taximeterEventChannel: ReceiveChannel<DigitaxTaximeterEvent<TaximeterMessageData>> =
        requestResponseDispatcher.taximeterEventChannel
    // Created already completed, so the first startReceiveWorker passes its check.
    private var receiveWorkerJob: Job = Job().apply { complete() }
    private var sendWorkerJob: Job = Job().apply { complete() }

    private var lastMessageID = -1


    override val connectionState: StateFlow<Boolean>
        get() = protocol.connectionState

    fun start() {
        startSendWorker()
        startReceiveWorker()
    }

    suspend fun stop() {
        // Cancelling before disconnecting means the IOException caused by disconnect reaches
        // ensureActive in the receive worker and ends it instead of triggering a reconnect.
        receiveWorkerJob.cancel()
        sendWorkerJob.cancel()
        protocol.disconnect()
        receiveWorkerJob.join()
        sendWorkerJob.join()
    }

    private fun startReceiveWorker() {
        // Refuses to start a second receive worker while the previous one is still running.
        if (!receiveWorkerJob.isCompleted) {
            log.error(TAG, "Job started without being completed")
            throw IllegalStateException("Job started without being completed")
        }
        log.debug(TAG, "startReceiveWorker from t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        receiveWorkerJob = scope.launch(receiveWorkerContext) {
            log.debug(TAG, "startReceiveWorker on t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
            while (isActive) {
                try {
                    if (protocol is DefaultProtocol) {
                        protocol.readMessages { runBlocking { dispatchMessage(it) } }
                    } else {
                        val message = protocol.readMessage()
                        dispatchMessage(message)
                    }
                } catch (e: CancellationException) {
                    log.debug(TAG, "Scope cancelled, receiveWorker stopped")
                    break
                } catch (e: IOException) {
                    // During stop() this throws, so the worker exits rather than reconnecting.
                    ensureActive()
                    log.error(TAG, "Read disconnected: ${e.message}: \n ${e.stackTraceToString()}")
                    try {
                        // Only one reconnect attempt is made per read failure; if it fails, the
                        // loop waits and then reads again, and that read's failure leads to the
                        // next attempt.
                        protocol.reconnect()
                        log.error(TAG, "Read reconnected")
                    } catch (e: IOException) {
                        // Will retry connection, just after a little while
                        delay(RECONNECTION_DELAY_MS)
                    }
                } catch (e: Exception) {
                    log.error(TAG, "Got exception in ReceiveWorker while reading message $e")
                    e.printStackTrace()
                }
            }
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun dispatchMessage(message: Message) {
        try {
            requestResponseDispatcher.responseReceived(
                messageFactory.parseMessage(message).also {
                    // IDs start at 0 because lastMessageID starts at -1; each parsed message takes
                    // the next number before it is dispatched.
                    it.messageID = ++lastMessageID
                },
            )
        } catch (e: CancellationException) {
            log.debug(TAG, "Scope cancelled, receiveWorker stopped")
            // Rethrown so that cancellation keeps propagating and is not reported as an
            // ExceptionMessageData by the generic catch below.
            throw kotlinx.coroutines.CancellationException("", e)
        } catch (e: IllegalArgumentException) {
            requestResponseDispatcher.responseReceived(
                ExceptionMessageData(
                    message.packets.first().fullCommand,
                    ProtocolException("Could not create message data", e),
                ),
            )
        } catch (e: Exception) {
            log.error(TAG, "Got exception in ReceiveWorker while handling message data $e")
            e.printStackTrace()
            requestResponseDispatcher.responseReceived(
                ExceptionMessageData(
                    message.packets.first().fullCommand,
                    ProtocolException("Unknown exception", e),
                ),
            )
        }
    }

    // Reflects only the receive worker; the send worker's state is not checked.
    internal fun isRunning(): Boolean = receiveWorkerJob.isActive

    /**
     * Perform given list of requests and pause after each. Returns the
     * * response(s) received. Response commands may not match the request commands.
     * * Waits for status before sending the next request.
     *
     * @throws ProtocolException if sending any of the requests failed or got timeout or wrong response
     */
    private suspend fun performRequests(
        requests: List<Request>
    ): List<TaximeterMessageData> {
        val result = ArrayList<TaximeterMessageData>()
        for (request in requests) {
            log.debug(TAG, "performRequest: ${debugStringFromCtor(request)}")
            val success = requestResponseDispatcher.send(request)
            val failed = success is ExceptionMessageData
            if (!failed && request.waitForPrinterReady) {
                // Wait for printer status was requested
                if (request is TaximeterRequests.GetPrinterStatus) {
                    // I don't think this circumstance should ever occur under normal circumstances
                    // throw just to avoid an infinite loop
                    throw ProtocolException("Get printer status is not allowed to wait for printer ready! Would cause an infinite loop.")
                }
                // Give the printer a chance to start printing before asking if ready
                delay(MIN_PRINT_TIME_MS)
                waitPrinterReady()
            }
            if (!failed && request.waitForMeterStatusReady) {
                if (request is TaximeterRequests.MeterStat) {
                    // Should never happen, but just to avoid an infinite loop
                    throw ProtocolException("Get Meter status is not allowed when calling Meter status! Would cause an infinite loop.")
                }
                waitStatusReady()
            }
            // The queue block delay also applies after a failed request, before the loop breaks.
            delay(request.blockRequestQueueMs)

            // A failing response is still added before the loop breaks, so the result is a prefix
            // of the requests that ends with the error.
            if (success != null) {
                result.add(success)
            }
            if (failed) {
                break
            }
        }
        return result
    }

    /**
     * Waits for sending a MeterStat requests and as long as the reply is not a MeterStatusChange.
     */
    private suspend fun waitStatusReady() {
        val startTime = System.currentTimeMillis()
        var sendFirstRequest = false

        /** Get the initial value. */
        try {
            log.debug(TAG, "Waiting for MeterStat()")
            requestResponseDispatcher.send(TaximeterRequests.MeterStat()).also { response ->
                when (response) {
                    is MeterStatusChange -> {
                        return
                    }

                    is ExceptionMessageData -> {
                        // TODO check for irrecoverable errors here
                        log.error(
                            TAG,
                            "Error waiting for " +
                                "MeterStatusChange ${response.exception}",
                        )
                        sendFirstRequest = true
                    }

                    else -> {
                        // This throw is inside the try, so the catch below takes it and the wait
                        // retries like any other failed poll.
                        throw ProtocolException("Unexpected MeterStatusChange response. Should never happen!")
                    }
                }
            }
        } catch (e: ProtocolException) {
            // The first send failed
            sendFirstRequest = false
        }
        // Both failure paths end in a retry after CHECK_PRINTER_STATUS_INTERVAL_MS: a
        // ProtocolException clears the flag, the next pass sets it, and the pass after that waits
        // and polls.
        do {
            if (sendFirstRequest) {
                // The timeout is checked before the delay, so the last poll can start close to 12
                // s after startTime; on timeout the method returns normally, as if the status were
                // ready.
                if (System.currentTimeMillis() - startTime <= WAIT_FOR_STATUS_TIMEOUT) {
                    delay(CHECK_PRINTER_STATUS_INTERVAL_MS)
                    try {
                        log.debug(TAG, "Waiting for MeterStat()")
                        requestResponseDispatcher.send(TaximeterRequests.MeterStat()).also { response ->
                            when (response) {
                                is MeterStatusChange -> {
                                    return
                                }

                                is ExceptionMessageData -> {
                                    // TODO check for irrecoverable errors here
                                    log.error(
                                        TAG,
                                        "Error waiting for " +
                                            "MeterStatusChange ${response.exception}",
                                    )
                                    sendFirstRequest = true
                                }

                                else -> {
                                    throw ProtocolException("Unexpected MeterStatusChange response. Should never happen!")
                                }
                            }
                        }
                    } catch (e: ProtocolException) {
                        sendFirstRequest = false
                    }
                } else {
                    // Shouldn't this be a reason for an exception to be thrown?
                    break
                }
            } else {
                sendFirstRequest = true
            }
        } while (true)
    }

    private fun startSendWorker() {
        log.debug(TAG, "startSendWorker from t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
        sendWorkerJob = scope.launch(sendWorkerContext) {
            log.debug(TAG, "startSendWorker on t=${Thread.currentThread().id}, ${Thread.currentThread().name}")
            // Entries are processed one at a time, so the requests of two callers never interleave
            // on the meter.
            for (entry in sendChannel) {
                log.debug(TAG, "Got send-entry req: ${entry.requestCommands()}, resp: ${entry.responseCommands()}, t=${Thread.currentThread().name} n=${
                    coroutineContext[CoroutineName.Key].toString()}")
                val response: Response =
                    try {
                        Response(performRequests(entry.requests), null)
                    } catch (e: ProtocolException) {
                        // ProtocolException and IOException become a Response with no messages, so
                        // the waiting caller is always answered and the worker keeps running.
                        Response(emptyList(), e)
                    } catch (e: IOException) {
                        Response(emptyList(), ProtocolException("Got IOException", e))
                    }
                entry.receiveChannel.safeSend(response)
            }
        }
    }

    /**
     * Waits for printer ready, polling printer status
     */
    private suspend fun waitPrinterReady() {
        // This loop has no timeout: it polls until the printer reports ready, an
        // ExceptionMessageData arrives, or the coroutine is cancelled. An unexpected response type
        // is thrown inside the try, caught below and retried.
        do {
            try {
                val result = requestResponseDispatcher.send(TaximeterRequests.GetPrinterStatus())
                when (result) {
                    is PrinterStatus -> {
                        if (result.isReady()) {
                            return
                        }
                        // Retry loop, printer in printing mode
                    }

                    is ExceptionMessageData -> {
                        // NB! The printer is not ready in this case.
                        log.error(TAG, "Error waiting for printer ready ${result.exception}")
                        return
                    }

                    else -> {
                        // Should never happen, but just in case
                        throw ProtocolException("Unexpected printer response. Should never happen!")
                    }
                }
            } catch (e: ProtocolException) {
                // Retry loop, previous printer status request failed
                log.debug(TAG, "Got GetPrinterStatus exception $e")
            }
            delay(CHECK_PRINTER_STATUS_INTERVAL_MS)
        } while (true)
    }

    /**
     * This function guarantees to perform the requests and the responses from the meter.
     * The responseList is always equal to or the whole prefix of the requestCommandList.
     * No requests following an error will be processed.
     */
    override suspend fun queueRequests(requests: List<Request>): List<TaximeterMessageData> {
        // An empty list never reaches the send worker.
        if(requests.isEmpty()) {
            return emptyList()
        }
        // This is a rendezvous channel used only for this one reply; it is closed in finally even
        // when the reply is an exception.
        val response = Channel<Response>()
        val requestEntry = RequestEntry(requests, response)
        log.debug(TAG, "Queue request CMD=${requestEntry.requestCommands()} t=${Thread.currentThread().name}")
        sendChannel.send(requestEntry)
        try {
            val received = response.receive()
            return received.run {
                // An error from the send worker takes precedence; otherwise the first
                // ExceptionMessageData in the responses is rethrown, so callers get either every
                // response or an exception, never a list holding an error.
                exception ?: messages.filterIsInstance<ExceptionMessageData>().firstOrNull()?.exception
            }?.let {
                // The stack-trace will almost always end in this function, in this file,
                // so only frames from our own code are kept, followed by the frames of this call
                it.stackTrace = (it.cause ?: it).stackTrace
                    .filter { frame -> frame.className.startsWith("com.landavik") }
                    .toTypedArray() + Exception().stackTrace
                throw it
            } ?: received.messages
        } finally {
            response.close()
        }
    }

    override suspend fun connect() {
        protocol.connect()
        start()
    }

    override suspend fun disconnect() {
        stop()
    }

    private class Response(val messages: List<TaximeterMessageData>, val exception: ProtocolException?)

    /**
     * The request will run without interruption and this client will make sure that every request sent out will get a (set of) response(s) in the order.
     * Ensure that if you don't want a request to wait for printer or meter status you don't add these to the request.
     *
     * @property requests a request that will be sent to the taximeter in the same order as in the list.
     * @property receiveChannel When the request is completed a [Response] will be sent to this channel.
     */
    private class RequestEntry(
        val requests: List<Request>,
        val receiveChannel: SendChannel<Response>
    ) {
        fun requestCommands(): String = requests.joinToString { it.requestCommand }

        /**
         * An empty response command is shown as "-" in logs.
         */
        fun responseCommands(): String = requests.joinToString { it.responseCommand.ifEmpty { "-" } }
    }

}
