/*
 * Restarts reader configuration after it fails. One state observer is registered per reader
 * address. Any state change cancels that reader's pending retry, so a retry fires only while the
 * reader is still in ConfigurationFailed. When the timer fires, the retry reschedules itself while
 * the network is disconnected, and otherwise sends SetNotConfigured. The scheduled task name is
 * built from the address in both register and forget, so forget can cancel it.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader
import java.util.concurrent.TimeUnit

/**
 * With the network down, a retry is checked once per interval; for example, two disconnected
 * checks followed by a connected one send SetNotConfigured after 90 seconds.
 */
private const val RETRY_DELAY_SECONDS = 30L

/**
 * Starts the configuration again after it failed: while a reader stays in ConfigurationFailed it
 * is sent back to NotConfigured, once the network is up, every [RETRY_DELAY_SECONDS].
 */
internal class ReaderConfiguratorStarter(
    private val networkModule: NetworkModule,
    private val loop: EventsLoop,
) : ReaderStateManager {

    /**
     * Maps each address to its reader and observer, so forget can detach the exact observer
     * instance that was added.
     */
    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val task = "ReaderConfiguratorStarter:$deviceAddress"
        val observer = StateObserver<ReaderState> { state ->
            loop.cancel(task)
            if (state is DatecsReader.State.ConfigurationFailed) retry(task, reader)
        }
        synchronized(this) {
            // Registering an address twice without forgetting it first is a programming error.
            if (observers.containsKey(deviceAddress)) throw AssertionError("Reader with tag '$deviceAddress' already registered")
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, loop)
    }

    private fun retry(task: String, reader: Reader) {
        loop.schedule(task, RETRY_DELAY_SECONDS, TimeUnit.SECONDS) {
            if (networkModule.connection is Connection.Disconnected) retry(task, reader)
            else reader.command(ReaderConfigurator.Command.SetNotConfigured)
        }
    }

    /**
     * Forgetting an address that was never registered only cancels a task that does not exist and
     * removes nothing.
     */
    override fun forget(deviceAddress: String) {
        loop.cancel("ReaderConfiguratorStarter:$deviceAddress")
        synchronized(this) { observers.remove(deviceAddress) }?.let { (reader, observer) -> reader.state.removeObserver(observer) }
    }
}
