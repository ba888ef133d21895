/*
 * Declares the read-only Granted/Denied Bluetooth state, and a factory that builds the
 * observer-based implementation from a Bluetooth source and the events loop that delivers its
 * updates.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

internal interface BluetoothChecker {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class State {
        object Granted : State()
        object Denied : State()
    }

    companion object {
        fun create(bluetooth: Bluetooth, eventsLoop: EventsLoop): BluetoothChecker =
            BlueToothCheckerImpl(bluetooth, eventsLoop)
    }
}
