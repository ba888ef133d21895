/*
 * Routes incoming taximeter messages either to an event stream or to a caller waiting for a
 * specific reply. A worker launched from init starts in EVENT mode and forwards each message from
 * receiveMessageChannel to the conflated event channel. send switches the worker to RESPONSE mode
 * through the rendezvous modeChannel, so that waitForResponse reads messages directly, and
 * switches it back afterwards. When the scope is cancelled, the worker closes both inbound
 * channels with CancelledException, and responseReceived and send catch that exception.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.model.ExceptionMessageData
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.misc.log
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

class RequestResponseDispatcher(
    private val delegate: Delegate,
    private val scope: CoroutineScope,
) {

    enum class Mode {
        /** Send received messages to events channel */
        EVENT,

        /** Skip events processing, take the next message as a response for exact request */
        RESPONSE,
    }

    /**
     * Singleton close cause for the channels, so sending or receiving on a closed channel throws
     * this exact object and the catch blocks can match it.
     */
    object CancelledException : Exception("Dispatcher cancelled")

    /**
     * Unlimited capacity, so responseReceived never suspends for space and messages queue up while
     * nobody is reading in RESPONSE mode.
     */
    private val receiveMessageChannel = Channel<TaximeterMessageData>(Channel.UNLIMITED)
    /**
     * Conflated, so sending never suspends and a slow consumer only sees the latest event.
     */
    private val _taximeterEventChannel = Channel<DigitaxTaximeterEvent<TaximeterMessageData>>(Channel.CONFLATED)
    /**
     * Rendezvous, so a mode send returns only after the worker's select has taken it. From then
     * on, the worker reads no further messages until EVENT is sent back.
     */
    private val modeChannel = Channel<Mode>(Channel.RENDEZVOUS)

    val taximeterEventChannel: ReceiveChannel<DigitaxTaximeterEvent<TaximeterMessageData>> = _taximeterEventChannel

    /**
     * Delegate that forwards each call straight to the given Protocol.
     */
    class DelegateImpl(private val protocol: Protocol) : Delegate {
        override val lastReceivedTransmission: Long
            get() = protocol.lastReceivedTransmission

        override suspend fun sendRequest(request: Request) {
            protocol.send(request)
        }

        override suspend fun reconnect() {
            protocol.reconnect()
        }
    }

    interface Delegate {
        suspend fun reconnect()
        suspend fun sendRequest(request: Request)
        val lastReceivedTransmission: Long
    }

    init {
        startWorker()
    }

    private fun startWorker() {
        scope.launch {
            var mode = Mode.EVENT
            try {
                while (true) {
                    // The select is rebuilt on every loop pass, so the message clause is
                    // registered only while mode is EVENT. In RESPONSE mode the worker waits
                    // solely for the next mode change.
                    select<Unit> {
                        modeChannel.onReceive { newMode ->
                            mode = newMode
                            log.debug(TAG, "Mode changed to $newMode")
                        }
                        if (mode == Mode.EVENT) {
                            receiveMessageChannel.onReceive { data ->
                                _taximeterEventChannel.send(DigitaxTaximeterEvent(data, managed = false))
                            }
                        }
                    }
                }
            } catch (cause: Throwable) {
                // The loop ends only by an exception such as cancellation. Closing the channels
                // makes later mode and message sends fail with CancelledException instead of
                // suspending forever, and rethrowing keeps the cancellation visible to the scope.
                log.debug(TAG, "Scope cancelled, startWorker")
                modeChannel.close(CancelledException)
                receiveMessageChannel.close(CancelledException)
                throw cause
            }
        }
    }

    suspend fun responseReceived(messageData: TaximeterMessageData) {
        try {
            receiveMessageChannel.send(messageData)
        } catch (e: CancelledException) {
            // Channel is closed - the dispatcher worker has stopped, ignore
            log.debug(TAG, "responseReceived called but dispatcher is already dead (this is expected when cancelling scope)")
        }
    }

    /**
     * Returns the first message whose command equals cmd, returns null when an optional wait gives
     * up, and throws otherwise. For example, with cmd "X" and arrivals "Y" then "X", "Y" is
     * published as an unexpected event, the loop repeats, and "X" is published flagged as expected
     * and returned.
     */
    private suspend fun waitForResponse(
        cmd: String,
        optionalTimeoutMs: Long,
        resetOnTimeout: Boolean,
    ): TaximeterMessageData? {
        // Deadline for receiving the requested message among other messages
        val deadline = System.currentTimeMillis() + 10_000
        // Set only by the optional-timeout cancel branch. It tells a null message apart from a
        // failure.
        var optionalTimedOut: Boolean
        while (true) {
            if (!coroutineContext.isActive) {
                throw CancellationException("Dispatch canclled", null)
            }
            var message: TaximeterMessageData? = null
            optionalTimedOut = false
            var reset: Boolean
            do {
                // The select yields true to restart the wait after a timeout, and false when a
                // message arrived or the optional wait ended.
                reset = select<Boolean> {
                    receiveMessageChannel.onReceive { data ->
                        message = data
                        false
                    }
                    if (optionalTimeoutMs > 0) {
                        onTimeout(optionalTimeoutMs) {
                            // Below 2000 (half of START_READ_RESPONSE_TIMEOUT) the optional wait
                            // restarts with no limit on restarts. Otherwise the wait ends without
                            // a message.
                            if (delegate.lastReceivedTransmission < START_READ_RESPONSE_TIMEOUT / 2) {
                                log.debug(TAG, "Optional timeout: Reset")
                                return@onTimeout true
                            } else {
                                log.debug(TAG, "Optional timeout: Cancel")
                                optionalTimedOut = true
                                return@onTimeout false  // Do not wait further
                            }
                        }
                    } else {
                        // Reset the wait only if resetOnTimeout is set, otherwise throw
                        onTimeout(START_READ_RESPONSE_TIMEOUT) {
                            // At or above 2000 the mandatory wait always throws. Below that it
                            // restarts only when resetOnTimeout is set.
                            if (delegate.lastReceivedTransmission >= START_READ_RESPONSE_TIMEOUT / 2) {
                                log.debug(TAG, "waitForResponse timeout[${delegate.lastReceivedTransmission}] $cmd")
                                throw TimeoutProtocolException(cmd)
                            } else {
                                if (resetOnTimeout) {
                                    log.debug(TAG, "waitForResponse timeout[${delegate.lastReceivedTransmission}] $cmd: Reset")
                                    return@onTimeout true
                                } else {
                                    throw TimeoutProtocolException(cmd)
                                }
                            }
                        }
                    }
                }
                // On reset: wait again
            } while (reset)

            // Message received:
            val m = message
            // ... process it:
            if (m == null) {
                if (optionalTimedOut) {
                    // Allowed to time out, return:
                    return null
                }
                throw ProtocolException("Message Not Received")
            }
            // Every received message is republished as an event, flagged with whether it answered
            // this request.
            val result = m.command == cmd
            _taximeterEventChannel.send(DigitaxTaximeterEvent(m, result  /*responseExpected*/))
            if (result) {
                return m
            } else {
                // The 10 s deadline is checked only after a non-matching message, so a stream of
                // other messages fails after about 10 s.
                if (deadline < System.currentTimeMillis()) {
                    throw ProtocolException("Timeout: receives other message[${m.command}] after 10000ms but not the requested[$cmd]")
                }
            }
            log.debug(TAG, "Got unexpected message ${m.command} while waiting for $cmd")
            // Try again ...
        }
    }

    suspend fun send(request: Request, noResponseRetry: Int = 0): TaximeterMessageData? {
        // An empty responseCommand means fire-and-forget: the mode stays EVENT and null is
        // returned.
        val responseExpected = request.responseCommand.isNotEmpty()
        try {
            //
            // SEND
            //
            try {
                if (responseExpected) {
                    // Switching before the write ensures the reply cannot be consumed by the
                    // worker as an ordinary event.
                    modeChannel.send(Mode.RESPONSE)
                }
                withContext(Dispatchers.IO) {
                    delegate.sendRequest(request)
                }
            } catch (e: ProtocolException) {
                // The send failed, so waitForResponse will not run. EVENT must be restored here or
                // the worker stays in RESPONSE mode.
                if (responseExpected) {
                    modeChannel.send(Mode.EVENT)
                }
                throw e
            } catch (e: IOException) {
                if (responseExpected) {
                    modeChannel.send(Mode.EVENT)
                }
                throw e
            }

            //
            // EXPECTED RESPONSE
            //
            if (responseExpected) {
                log.debug(TAG, "Waiting for response ${request.requestCommand} -> ${request.responseCommand}")
                try {
                    return waitForResponse(
                        cmd = request.responseCommand,
                        optionalTimeoutMs = if (request.optionalResponse) request.optionalResponseTimeoutMs else 0L,
                        resetOnTimeout = request.resetOnTimeout,
                    )
                } finally {
                    // Restores EVENT after a result, a timeout exception or cancellation alike.
                    modeChannel.send(Mode.EVENT)
                }
            } else {
                return null
            }
        } catch (e: IOException) {
            // Retry after reconnection
            log.debug(TAG, e.toString())
            // An IOException from either the write or the wait triggers a reconnect, then falls
            // through to the retry below.
            delegate.reconnect()
        } catch (e: CancelledException) {
            // Channels are closed - the dispatcher is dead
            return if (responseExpected)
                // Closed channels yield a response-shaped error object instead of an exception
                // when a reply was expected.
                ExceptionMessageData(request.responseCommand, ProtocolException("Channels closed", e))
            else
                null
        }

        // Calls run with noResponseRetry 0, 1, 2 and 3, so there are at most four sends. After the
        // fourth send fails with IOException, the method returns null.
        if (noResponseRetry >= NO_RESPONSE_RETRIES_NO_RECONNECT) {
            return null
        }
        log.debug(TAG, "Timeout retrying send ($noResponseRetry)...")
        return send(request, noResponseRetry + 1)
    }

    companion object {
        private const val TAG = "RequestResponseDispatcher"

        private const val NO_RESPONSE_RETRIES_NO_RECONNECT = 3

        private const val NO_RESPONSE_RETRIES_WITH_RECONNECT = 2

        /**
         * Timeout before header of an incoming message is received.
         */
        const val START_READ_RESPONSE_TIMEOUT: Long = 4_000L
    }
}
