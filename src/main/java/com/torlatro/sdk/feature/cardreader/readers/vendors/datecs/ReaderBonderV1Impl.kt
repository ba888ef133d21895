/*
 * Pairs a V1 reader in three steps on the readers loop: Start bonds with the peripheral on a
 * background thread, then connect() builds a DatecsReaderV1 over a ReaderV1TransportImpl and
 * follows its state, and onNext moves on as the reader reports. When it reports NotConfigured, the
 * reader is saved with the manager and kept connected. Invalid hardware, a dropped link or Stop
 * end the pairing as Failed and disconnect the reader. `current` mirrors the published state so
 * decisions on the loop never read back the observable.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.MonitoredThreads
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BondResult
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import java.util.concurrent.TimeUnit

/**
 * Passed to bondWith as the upper bound for the system pairing step.
 */
private const val BOND_TIMEOUT_SECONDS = 60L

/**
 * Pairs a V1 reader: bonds with it on Bluetooth classic (the system pairing), connects it, and
 * once it reports its info saves it with the readers manager. Its frames are not encrypted.
 */
internal class ReaderBonderV1(
    private val bluetooth: Bluetooth,
    private val peripheral: Peripheral,
    private val name: String,
    private val manager: ReadersManager,
    private val loop: EventsLoop = EventsLoop.readers,
) : ReaderBonder, StateObserver<ReaderState> {
    private val logger = Log.DatecsV1Bonder

    override val state = MutableState.create<ReaderBonder.State>(ReaderBonder.State.Initial)

    private var reader: DatecsReaderV1? = null
    /**
     * Read and written only inside loop tasks; set() keeps it and the published state equal.
     */
    private var current: ReaderBonder.State = ReaderBonder.State.Initial

    private fun set(next: ReaderBonder.State) {
        current = next
        state.update { next }
    }

    /**
     * Every action is posted to the loop, so it is ordered with onNext and the bond callback.
     * Start only runs from Initial, so a repeated Start does nothing. Stop works at any point and
     * disconnects a reader if one was created.
     */
    override fun action(action: ReaderBonder.Action) = loop.post {
        when (action) {
            is ReaderBonder.Action.Start -> if (current is ReaderBonder.State.Initial) {
                set(ReaderBonder.State.Connecting)
                // Bonding blocks, so it runs on its own thread, and its result is handed back to
                // the loop.
                MonitoredThreads.thread("DatecsV1Bonder-${peripheral.address}") {
                    // Any result except BondResult.Failed is treated as bonded.
                    val bonded = bluetooth.bondWith(peripheral, BOND_TIMEOUT_SECONDS, TimeUnit.SECONDS) != BondResult.Failed
                    loop.post { if (bonded) connect() else finish(ReaderBonder.State.Failed(ReaderBonder.Error.Failed)) }
                }.start()
            }
            is ReaderBonder.Action.Stop -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.Cancelled))
            else -> Unit
        }
    }

    private fun connect() {
        // If Stop ran while bonding, current is already Failed and the late bond result creates no
        // reader.
        if (current !is ReaderBonder.State.Connecting) return
        reader = DatecsReaderV1(peripheral, name, loop, ReaderV1TransportImpl(peripheral.address), DatecsReader.State.Initial).also {
            // The observer is added before Connect is sent, so the states that follow reach onNext
            // on the loop.
            it.state.addObserver(this, loop)
            it.command(ManagerReaderCommand.Connect)
        }
    }

    override fun onNext(state: ReaderState) {
        // After finish() the field is null, so states still arriving from a dropped reader are
        // ignored.
        val reader = reader ?: return
        when (state) {
            // Connected, the reader's state is not known yet: it is asked for its info.
            is ReaderState.Unknown -> reader.command(ManagerReaderCommand.GetInfo)
            is ReaderState.NotConfigured -> {
                // The connected reader itself goes to the manager. That is why the finish below
                // keeps the link open and only removes the observer.
                manager.action(ReadersManager.Action.Save(peripheral.address, state.info, reader))
                finish(ReaderBonder.State.Done(peripheral.address, state.info), disconnect = false)
            }
            is DatecsReader.State.Invalid -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.InvalidHardware))
            is ReaderState.Disconnected -> finish(ReaderBonder.State.Failed(ReaderBonder.Error.TransportError))
            else -> Unit
        }
    }

    /**
     * Detaches from the reader, disconnects it unless told not to, clears it, logs the end and
     * publishes it. Calling it again does nothing but republish, since the reader is already null.
     */
    private fun finish(end: ReaderBonder.State, disconnect: Boolean = true) {
        reader?.let {
            it.state.removeObserver(this)
            if (disconnect) it.command(ManagerReaderCommand.Disconnect)
        }
        reader = null
        logger.d("Bonding with ${peripheral.address}: $end")
        set(end)
    }
}
