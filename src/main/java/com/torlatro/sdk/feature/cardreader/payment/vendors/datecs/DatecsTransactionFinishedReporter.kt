/*
 * Watches each registered reader's state and, for a transaction the backend took part in, posts
 * one closing request: finalize on Completing, abort on Declined. The request goes through the
 * network client captured from the Authorizing or Approved state of that same transaction.
 * register and forget keep one observer per device address in a map guarded by this object's
 * monitor. Observer callbacks and retry timers both go through eventsLoop. Abort outcomes are
 * passed to the analytics reporter, while finalize outcomes are dropped.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionAnalyticsReporter
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.network.AbortRequest
import com.torlatro.sdk.feature.cardreader.payment.network.FinalizeRequest
import com.torlatro.sdk.feature.cardreader.payment.toReasonDescription
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Backend paths; each is also appended to the reader tag to form the retry schedule key.
 */
private const val DATECS_ABORT = "datecs/abort"
private const val DATECS_FINALIZE_PAYMENT = "datecs/finalize"

/**
 * Counts every attempt including the first: attempts 0, 1 and 2 are made, and after the third
 * failure done(false) runs.
 */
private const val RETRY_MAX_COUNT = 3
/**
 * Fixed delay with no backoff, so a report that keeps failing waits 2 × 2000 ms in total between
 * its three attempts.
 */
private const val RETRY_INTERVAL_IN_MILLIS = 2000L

/**
 * Named logger created on first access and exposed as an extension on the Log companion.
 */
private val Log.Companion.DatecsTransactionFinishedReporter by lazy { Log.get("DatecsTransactionFinishedReporter") }

/**
 * Tells the backend how a transaction it authorized ended: "finalize" once the reader completes an
 * approved payment, "abort" when a transaction the backend took part in is declined. Each report
 * is sent once per transaction and retried up to [RETRY_MAX_COUNT] times, [RETRY_INTERVAL_IN_MILLIS]
 * apart, when it does not get through.
 */
internal class DatecsTransactionFinishedReporter(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val locationInfo: LocationInfo,
    private val eventsLoop: EventsLoop,
    private val reporter: TransactionAnalyticsReporter,
) : ReaderStateManager {

    private val logger = Log.DatecsTransactionFinishedReporter

    /**
     * Keyed by device address and touched only inside synchronized(this), while the observers' own
     * callbacks arrive through eventsLoop.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * A second registration for the same address throws AssertionError before anything changes, so
     * the first observer stays in place. The observer is stored under the lock but subscribed
     * after leaving it.
     */
    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val observer = synchronized(this) {
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            ReaderStateObserver(reader, deviceAddress).also { observers[deviceAddress] = it }
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    /**
     * An unknown address returns silently. Removing the observer stops new states, but a request
     * already sent or a retry already scheduled still runs.
     */
    override fun forget(deviceAddress: String) {
        val observer = synchronized(this) { observers.remove(deviceAddress) } ?: return
        observer.reader.state.removeObserver(observer)
    }

    private inner class ReaderStateObserver(val reader: Reader, private val tag: String) : StateObserver<ReaderState> {
        /** The client of the backend conversation of the current transaction. */
        private var client: Pair<UUID, NetworkClient>? = null
        /**
         * Id of the last transaction that had a finalize or abort sent. It is set before the
         * request goes out, so a repeated Completing or Declined for that id is ignored even while
         * the first request is still retrying.
         */
        private var reported: UUID? = null

        /**
         * Authorizing and Approved both overwrite client, so the later one wins. A Declined for a
         * transaction that never passed through either state finds no matching client and sends
         * nothing.
         */
        override fun onNext(state: ReaderState) {
            when (state) {
                is TransactionReaderStates.Authorizing -> client = state.transaction.id to state.transactionConfig.networkClient
                is TransactionReaderStates.Approved -> client = state.transaction.id to state.transactionConfig.networkClient
                is TransactionReaderStates.Completing -> finalize(state.transaction, state.info.serial)
                is TransactionReaderStates.Declined -> abort(state.transaction, state.info.serial, state.reason.toReasonDescription())
                else -> Unit
            }
        }

        /**
         * Returns null when no client was captured, when it belongs to another transaction, or
         * when this one was already reported. Example: client=(A, c) and reported=A gives null; a
         * new Authorizing for B sets client=(B, c2), and B becomes sendable.
         */
        private fun clientOf(transaction: TransactionInfo): NetworkClient? =
            client?.takeIf { it.first == transaction.id && reported != transaction.id }?.second

        private fun finalize(transaction: TransactionInfo, serial: String) {
            val networkClient = clientOf(transaction) ?: return
            reported = transaction.id
            val body = FinalizeRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .localId(transaction.id)
                .identifier(serial)
                .reference(transaction.reference)
                .build()
            // The completion callback is empty, so a finalize that fails all three attempts is
            // only logged.
            send(networkClient, DATECS_FINALIZE_PAYMENT, body, 0) { }
        }

        private fun abort(transaction: TransactionInfo, serial: String, reason: String) {
            val networkClient = clientOf(transaction) ?: return
            reported = transaction.id
            val body = AbortRequest.create(appInfo, platform.info, locationInfo.lastKnown)
                .localId(transaction.id)
                .identifier(serial)
                .reason(reason)
                .reference(transaction.reference)
                .build()
            // Analytics gets the client's localClientSessionId with true on success, or false
            // after the last attempt fails.
            send(networkClient, DATECS_ABORT, body, 0) { status ->
                reporter.report(TransactionAnalyticsReporter.Event.AbortTransactionResult(networkClient.localClientSessionId, status))
            }
        }

        /**
         * attempt is zero-based. done runs once at the end of the chain: true on the first
         * successful response, false after the final failure.
         */
        private fun send(networkClient: NetworkClient, path: String, body: String, attempt: Int, done: (Boolean) -> Unit) {
            networkClient.request(path, body, object : NetworkClient.Callback {
                override fun onResponse(response: NetworkClient.Response) {
                    // An unsuccessful HTTP response takes the same path as a transport failure,
                    // wrapped in an IOException that carries the status code for the log.
                    if (response.isSuccessful()) done(true) else retry(IOException("HTTP ${response.code}"))
                }

                override fun onFailure(e: IOException) = retry(e)

                private fun retry(e: IOException) {
                    logger.w("$path failed (attempt ${attempt + 1})", e)
                    if (attempt + 1 < RETRY_MAX_COUNT) {
                        // Example key: tag "r1" retrying finalize gives "r1datecs/finalize".
                        eventsLoop.schedule("$tag$path", RETRY_INTERVAL_IN_MILLIS, TimeUnit.MILLISECONDS) {
                            send(networkClient, path, body, attempt + 1, done)
                        }
                    } else {
                        done(false)
                    }
                }
            })
        }
    }
}
