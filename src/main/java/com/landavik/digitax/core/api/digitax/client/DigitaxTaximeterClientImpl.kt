/*
 * Sends request batches to a taximeter and routes its replies, using two coroutines that each run
 * on their own single-thread context. The receive loop reads protocol messages, turns each into
 * message data, numbers it and passes it to the request/response dispatcher, reconnecting after
 * read failures. The send loop takes one queued batch at a time from a rendezvous channel, sends
 * its requests one after another through the dispatcher, and answers on a channel that belongs to
 * that one call. queueRequests is the caller's entry point: it enqueues a batch, suspends until
 * the reply arrives, and rethrows any protocol exception.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.api.digitax.messages.PrinterStatus
import com.landavik.digitax.core.api.digitax.model.ExceptionMessageData
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.debugPrintObject
import com.landavik.digitax.core.util.safeSend
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The internal constructor takes the worker contexts as arguments, while the public one creates
 * two dedicated threads for them.
 */
class DigitaxTaximeterClientImpl internal constructor(
    private val connection: TaximeterConnection,
    private val protocol: Protocol,
    private val requestResponseDispatcher: RequestResponseDispatcher,
    private val messageFactory: MessageDataFactory,
    private val scope: CoroutineScope,
    private val receiveWorkerContext: CoroutineContext,
    private val sendWorkerContext: CoroutineContext
) :
    DigitaxTaximeterClient {
    companion object {
        private const val TAG = "DigitaxTaximeterClient"
        private const val RECONNECTION_DELAY_MS = 1000L
        private const val MIN_PRINT_TIME_MS = 5000L
        private const val CHECK_PRINTER_STATUS_INTERVAL_MS = 2000L
        private const val MIN_WAIT_SEND_REQUEST_DURATION_MS = 1000L
    }

    constructor(
        connection: TaximeterConnection,
        protocol: Protocol,
        requestResponseDispatcher: RequestResponseDispatcher,
        messageFactory: MessageDataFactory,
        scope: CoroutineScope
    ) : this(
        connection,
        protocol,
        requestResponseDispatcher,
        messageFactory,
        scope,
        newSingleThreadContext("startReceiveWorker"),
        newSingleThreadContext("startSendWorker")
    ) {
        // Only this constructor creates the two threads, so it closes them when the scope's Job
        // completes; if the scope has no Job, they are never closed here.
        scope.coroutineContext[Job]?.invokeOnCompletion {
            (receiveWorkerContext as? ExecutorCoroutineDispatcher)?.close()
            (sendWorkerContext as? ExecutorCoroutineDispatcher)?.close()
        }
    }

    override val taximeterEventChannel: ReceiveChannel<DigitaxTaximeterEvent<TaximeterMessageData>> =
        requestResponseDispatcher.taximeterEventChannel

    /**
     * Pairs one batch with the channel the send worker replies on; the command strings are only
     * used in debug logs.
     */
    private class RequestEntry(
        val requests: List<Request>,
        val receiveChannel: SendChannel<Response>
    ) {
        fun requestCommands(): String = requestCommands(requests)
        fun responseCommands(): String = responseCommands(requests)
    }

    /**
     * When exception is set, messages is empty, because the send worker builds it that way after a
     * ProtocolException.
     */
    private class Response(
        val messages: List<TaximeterMessageData>,
        val exception: ProtocolException?
    )

    /**
     * Rendezvous channel, so a caller's send suspends until the send worker is free to take its
     * entry.
     */
    private val sendChannel = Channel<RequestEntry>()
    /**
     * Conflated, so it keeps only the newest printer status and sending to it never suspends the
     * receive loop.
     */
    private val latestPrinterStatusChannel = BroadcastChannel<PrinterStatus>(Channel.CONFLATED)
    private var lastRequestSentTimestamp = 0L

    /**
     * Starts at -1 so the first message gets ID 0; only the receive worker changes it.
     */
    private var lastMessageID = -1

    /**
     * The channels and counters are declared above this block so they are initialized before
     * either worker starts.
     */
    init {
        startSendWorker()
        startReceiveWorker()
    }

    private fun startReceiveWorker() {
        receiveWorkerJob = scope.launch(receiveWorkerContext) {
            while (true) {
                val message = try {
                    val message = protocol.readMessage()
                    message.packets.forEach { debugPrintObject(it, "PACKET") }
                    message
                } catch (e: IOException) {
                    log.error(TAG, "Read disconnected")
                    try {
                        connection.reconnect()
                        log.error(TAG, "Read reconnected")
                    } catch (e: IOException) {
                        delay(RECONNECTION_DELAY_MS)
                    }
                    continue
                } catch (e: CancellationException) {
                    break
                } catch (e: Exception) {
                    log.error(TAG, "Got exception in ReceiveWorker while reading message " + e)
                    e.printStackTrace()
                    continue
                }

                try {
                    val messageData = messageFactory.createMessageData(message)
                    // Pre-increment: -1 becomes 0, then 1, 2, and so on.
                    messageData.messageID = ++lastMessageID
                    if (messageData is PrinterStatus) {
                        latestPrinterStatusChannel.send(messageData)
                    }

                    requestResponseDispatcher.responseReceived(messageData)
                } catch (e: CancellationException) {
                    break
                } catch (e: IllegalArgumentException) {
                    requestResponseDispatcher.responseReceived(
                        ExceptionMessageData(
                            message.packets.first().fullCommand,
                            ProtocolException("Could not create message data", e)
                        )
                    )
                } catch (e: Exception) {
                    log.error(
                        TAG,
                        "Got exception in ReceiveWorker while handling message data " + e
                    )
                    e.printStackTrace()
                    requestResponseDispatcher.responseReceived(
                        ExceptionMessageData(
                            message.packets.first().fullCommand,
                            ProtocolException("Unknown exception", e)
                        )
                    )
                }
            }
            log.debug(TAG, "Scope cancelled, receiveWorker stopped")
        }
    }

    private lateinit var receiveWorkerJob: Job
    internal val isRunning get() = receiveWorkerJob.isActive

    /**
     * Sends requests strictly in order and stops after the first ExceptionMessageData, which is
     * kept in the result. For example, [A, B failing, C] returns [A's reply, B's exception] and C
     * is never sent. A null reply is skipped without stopping the batch.
     */
    private suspend fun performRequests(requests: List<Request>): List<TaximeterMessageData> {
        val result = mutableListOf<TaximeterMessageData>()
        for (request in requests) {
            val messageData = requestResponseDispatcher.send(request)
            val isException = messageData is ExceptionMessageData
            if (!isException && request.waitForPrinterReady) {
                // waitPrinterReady sends GetPrinterStatus itself, so allowing the flag on that
                // request would recurse without end.
                if (request is TaximeterRequests.GetPrinterStatus) {
                    throw ProtocolException("Get printer status is not allowed to wait for printer ready! Would cause an infinite loop.")
                }
                // Waits the fixed 5000 ms first, then polls until the printer reports Ready.
                delay(MIN_PRINT_TIME_MS)
                waitPrinterReady()
            }
            lastRequestSentTimestamp = System.currentTimeMillis()
            // Holds the send worker, so no other request or batch starts during
            // blockRequestQueueMs.
            delay(request.blockRequestQueueMs)
            messageData?.let { result.add(it) }
            if (isException) {
                // Stop after the first exception and return what was collected
                break
            }
        }

        return result
    }

    private fun startSendWorker() {
        log.debug(
            TAG,
            "startSendWorker t=${Thread.currentThread().id}, ${Thread.currentThread().name}"
        )
        // Only ProtocolException is turned into an error Response; the caller sees it as
        // resp.exception.
        scope.launch(sendWorkerContext) {
            for (entry in sendChannel) {
                log.debug(
                    TAG,
                    "Got send-entry req: ${entry.requestCommands()}, resp: ${entry.responseCommands()}, t=${Thread.currentThread().name}"
                )
                val response = try {
                    Response(performRequests(entry.requests), null)
                } catch (e: ProtocolException) {
                    Response(emptyList(), e)
                }
                entry.receiveChannel.safeSend(response)
            }
        }
    }

    /**
     * Polls printer status every CHECK_PRINTER_STATUS_INTERVAL_MS. It stops on Ready or on an
     * ExceptionMessageData, and keeps polling on any other status. A ProtocolException, including
     * the one from the else branch, is logged and then retried. For example, two non-Ready replies
     * followed by Ready cost two 2000 ms delays.
     */
    private suspend fun waitPrinterReady() {
        waitPrinterReady@ while (true) {
            try {
                val printerStatusMessage =
                    requestResponseDispatcher.send(TaximeterRequests.GetPrinterStatus())

                when (printerStatusMessage) {
                    is PrinterStatus -> {
                        if (printerStatusMessage.status == PrinterStatus.Status.Ready) {
                            break@waitPrinterReady
                        }
                        // Otherwise, continue
                    }
                    is ExceptionMessageData -> {
                        log.error(
                            TAG,
                            "Error waiting for printer ready ${printerStatusMessage.exception}"
                        )
                        break@waitPrinterReady
                    }
                    else -> throw ProtocolException("Unexpected printer response. Should never happen!")
                }
            } catch (e: ProtocolException) {
                log.debug(TAG, "Got GetPrinterStatus exception $e")
            }
            delay(CHECK_PRINTER_STATUS_INTERVAL_MS)
        }
    }

    /**
     * An empty batch returns at once without touching the queue. Otherwise each call gets its own
     * reply channel, so replies cannot reach the wrong caller.
     */
    override suspend fun queueRequests(requests: List<Request>): List<TaximeterMessageData> {
        if (requests.isEmpty()) {
            // No real request, just return
            return emptyList()
        }

        val receiveChannel = Channel<Response>()
        val entry = RequestEntry(requests, receiveChannel)
        log.debug(
            TAG,
            "Queue request CMD=${entry.requestCommands()} t=${Thread.currentThread().name}"
        )

        sendChannel.send(
            entry
        )

        try {
            val resp = receiveChannel.receive()
            // A batch-level exception takes precedence; otherwise the exception inside the first
            // ExceptionMessageData is used. When one is thrown, the messages collected before it
            // are not returned.
            val exception = resp.exception
                ?: (resp.messages.firstOrNull { it is ExceptionMessageData } as ExceptionMessageData?)?.exception
            exception?.apply {
                // Search stackTrace for com.landavik, to put inside exception and provide more detailed info.
                stackTrace = (cause ?: this).stackTrace.filter {
                    it.className.startsWith("com.landavik")
                }.toTypedArray() + Exception().stackTrace
                throw this
            }
            return resp.messages
        } finally {
            // Runs whether the reply was received, an exception was thrown or the call was
            // cancelled.
            receiveChannel.close()
        }
    }
}
