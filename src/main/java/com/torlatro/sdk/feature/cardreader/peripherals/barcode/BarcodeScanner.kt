/*
 * Models a barcode scanner as an id plus an observable state: disconnected, connected, or holding
 * a scanned barcode.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScanner {
    val id: String

    sealed class State {
        object Disconnected : State() {
            override fun toString() = "Disconnected"
        }

        object Connected : State() {
            override fun toString() = "Connected"
        }

        /**
         * toString leaves out the barcode text, so printed states never show what was scanned.
         */
        class BarcodeScanned(val barcode: String) : State() {
            override fun toString() = "BarcodeScanned"
        }
    }

    val state: com.torlatro.sdk.commons.state.State<State>
}
