/*
 * Reports reader resets to analytics. When a reader is registered under a tag, a per-reader
 * observer watches its state on the events loop. Each time the state becomes the Datecs Resetting
 * state, it dispatches a Gdp event carrying the previous state, the command status in hex and the
 * SDK version. Map access is guarded by the reporter's lock, while adding or removing the state
 * observer happens after the lock is released. A tag must be forgotten before it can be registered
 * again.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "CardReaders"
private const val PAGE = "Background"
private const val ACTION = "Reset"
private const val PAYLOAD_CURRENT_STATE = "currentState"
private const val PAYLOAD_COMMAND_STATUS = "commandStatus"
private const val PAYLOAD_SDK_VERSION_V2 = "sdkVersionV2"

/**
 * A class responsible of monitoring the reader's state changes and sending reset events if reset has been requested.
 */
internal class ReaderResetReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo
) : ReaderStateManager {

    /**
     * Keyed by tag, with at most one observer per tag, which register enforces.
     */
    private val observers: MutableMap<String, ResetStateObserver> = mutableMapOf()

    /**
     * Removes the entry inside the lock but unregisters outside it, and an unknown tag yields null
     * so nothing is unregistered.
     */
    override fun forget(tag: String) {
        synchronized(this) {
            observers.remove(tag)
        }?.unregister()
    }

    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        synchronized(this) {
            // A duplicate tag throws AssertionError and leaves the existing observer registered.
            if (tag in observers) throw AssertionError("Reader with tag '$tag' already registered")
            ResetStateObserver(reader, analytics, appInfo).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    /**
     * Holds the previous reader state between events so each reset event can say what the reader
     * was doing before it.
     */
    class ResetStateObserver(private val reader: Reader, private val analytics: Analytics, private val appInfo: AppInfo) {

        // Need to track the reader state for including it on the debug event
        private var currentReaderState: ReaderState? = null

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(event: ReaderState) {
                if (event is DatecsReader.State.Resetting) {
                    val eventData = JSONObject()
                    // currentReaderState still holds the previous event here because it is updated
                    // only after this block, so the payload records the state before Resetting; it
                    // is null if Resetting is the first event seen.
                    eventData.put(PAYLOAD_CURRENT_STATE, currentReaderState?.toString())
                    // The status is written as lowercase hex, e.g. 255 becomes "ff".
                    eventData.put(PAYLOAD_COMMAND_STATUS, event.displayTextErrorStatus?.let { Integer.toHexString(it) })
                    eventData.put(PAYLOAD_SDK_VERSION_V2, appInfo.sdkVersion)

                    val resetEvent = Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, ACTION, eventData)
                    analytics.dispatch(resetEvent)
                }

                // Runs for every event, Resetting included, so consecutive resets report Resetting
                // as their previous state.
                currentReaderState = event
            }
        }
    }
}
