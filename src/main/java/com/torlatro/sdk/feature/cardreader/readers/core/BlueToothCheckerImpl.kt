/*
 * Keeps a Granted/Denied state that follows the Bluetooth state, through an observer attached on
 * the given events loop as soon as the checker is built.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth

internal class BlueToothCheckerImpl(
    bluetooth: Bluetooth,
    eventsLoop: EventsLoop,
) : BluetoothChecker {

    /**
     * Starts as Granted, so observers see Granted until the first Bluetooth update arrives.
     */
    override val state = MutableState.create<BluetoothChecker.State>(BluetoothChecker.State.Granted)

    private val bluetoothStateObserver = object : StateObserver<Bluetooth.State> {
        override fun onNext(bluetoothState: Bluetooth.State) {
            state.update {
                // Only Denied and Disabled count as denied; any other Bluetooth state maps back to
                // Granted, so the state recovers when Bluetooth does.
                if (bluetoothState is Bluetooth.State.Denied || bluetoothState is Bluetooth.State.Disabled)
                    BluetoothChecker.State.Denied else BluetoothChecker.State.Granted
            }
        }

    }

    init {
        bluetooth.state.addObserver(bluetoothStateObserver, eventsLoop)
    }

}
