/*
 * Watches each registered reader and, when it reports ConfigurationFailed, dispatches a Gdp event
 * with the reader model, the error name and the SDK version. Observers are stored per device
 * address together with their reader, so forget can detach the right one. A second register call
 * for the same address throws AssertionError until forget is called.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Every event shares these four values; only the JSON data differs between events.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN = "CardReaders"
private const val PAGE = "Background"
private const val ACTION_FAILED = "ConfigurationFailed"
private const val PAYLOAD_MODEL = "readerModel"
private const val PAYLOAD_ERROR = "error"
private const val PAYLOAD_SDK_VERSION_V2 = "sdkVersionV2"

/**
 * Sends an analytics event each time a reader's configuration fails, with the reason.
 */
internal class ReaderConfigurationAnalyticsReporter(
    private val analytics: Analytics,
    private val eventsLoop: EventsLoop,
    private val appInfo: AppInfo,
) : ReaderStateManager {

    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        // The observer captures model, so each event names the model given at register time.
        val observer = StateObserver<ReaderState> { state ->
            if (state is DatecsReader.State.ConfigurationFailed) {
                // state.error.name puts the error's name into the payload, not a longer message.
                val data = JSONObject()
                    .put(PAYLOAD_MODEL, model.name)
                    .put(PAYLOAD_ERROR, state.error.name)
                    .put(PAYLOAD_SDK_VERSION_V2, appInfo.sdkVersion)
                // One event is dispatched for each ConfigurationFailed state delivered to the
                // observer.
                analytics.dispatch(Gdp.Event(DOMAIN, SUBDOMAIN, PAGE, ACTION_FAILED, data))
            }
        }
        // The duplicate check and the insert happen under one lock; the observer is attached after
        // the lock is released.
        synchronized(this) {
            if (observers.containsKey(deviceAddress)) throw AssertionError("Reader with tag '$deviceAddress' already registered")
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        // An unknown address does nothing. The observer is removed outside the lock, through the
        // reader stored with it.
        synchronized(this) { observers.remove(deviceAddress) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }
}
