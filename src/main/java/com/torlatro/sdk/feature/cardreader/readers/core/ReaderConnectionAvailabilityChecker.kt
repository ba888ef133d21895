/*
 * Publishes whether a reader connection is possible; each state's toString returns its own name.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

interface ReaderConnectionAvailabilityChecker {
    val state: com.torlatro.sdk.commons.state.State<State>

    sealed interface State {
        object Available : State {
            override fun toString() = "Available"
        }

        object BluetoothDisabled : State {
            override fun toString() = "BluetoothDisabled"
        }
    }
}
