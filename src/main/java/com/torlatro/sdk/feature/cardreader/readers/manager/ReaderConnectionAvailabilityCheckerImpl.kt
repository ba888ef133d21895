/*
 * Works out whether a card reader connection can be offered by combining the Bluetooth state with
 * the readers manager state. After onReadersManagerStateReady receives the readers flow, each
 * combined pair is mapped to Available or BluetoothDisabled and written into the exposed state.
 * Until both flows have emitted, the state keeps its initial value.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.asFlow
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.asDispatcher
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlin.coroutines.CoroutineContext

internal class ReaderConnectionAvailabilityCheckerImpl(
    eventsLoop: EventsLoop,
    private val bluetooth: Bluetooth
) : ReaderConnectionAvailabilityChecker, CoroutineScope {

    private val logger = Log.get("ReaderConnectionAvailabilityChecker")

    /**
     * Flows launched in this scope are collected on the events loop dispatcher, so state updates
     * happen there.
     */
    override val coroutineContext: CoroutineContext =
        eventsLoop.asDispatcher() + Job()

    /**
     * Starts as Available, so callers see no restriction before the first combined value arrives.
     */
    override val state =
        MutableState.create<ReaderConnectionAvailabilityChecker.State>(ReaderConnectionAvailabilityChecker.State.Available)

    /**
     * Each call launches another collection in this scope; combine produces nothing until both
     * flows have emitted, then re-evaluates whenever either one changes.
     */
    fun onReadersManagerStateReady(readersManagerStateFlow: Flow<ReadersManager.State>) {
        bluetooth.state.asFlow().combine(
            readersManagerStateFlow
        ) { bluetoothState, readersState ->
            val activeReaderConnection =
                (readersState as? ReadersManager.State.HasReaders)?.readers
                    ?.filterIsInstance<CardReaderState.Connected>()?.firstOrNull()

            // Any state other than denied or disabled means bluetooth can be used
            val bluetoothEnabled = when (bluetoothState) {
                is Bluetooth.State.Working -> true
                is Bluetooth.State.Connecting -> true
                is Bluetooth.State.Bonding -> true
                is Bluetooth.State.StoppingClassicScan -> true
                is Bluetooth.State.StoppingLowEnergyScan -> true
                is Bluetooth.State.ClassicScanning -> true
                is Bluetooth.State.LowEnergyScanning -> true
                is Bluetooth.State.Stopped -> true
                is Bluetooth.State.Denied -> false
                is Bluetooth.State.Disabled -> false
            }

            when {
                // A connected reader wins over Bluetooth: Disabled plus one Connected reader still
                // gives Available.
                activeReaderConnection != null -> ReaderConnectionAvailabilityChecker.State.Available
                bluetoothEnabled -> ReaderConnectionAvailabilityChecker.State.Available
                else -> ReaderConnectionAvailabilityChecker.State.BluetoothDisabled
            }
        }
            .onEach { newState ->
                logger.d("Updating state: $newState")
                // The previous value is discarded and replaced with the newly computed state.
                state.update { newState }
            }
            .launchIn(this)
    }
}
