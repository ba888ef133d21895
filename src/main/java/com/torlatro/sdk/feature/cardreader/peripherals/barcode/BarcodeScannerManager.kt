/*
 * Defines the public manager that tracks known scanners as observable state. That state changes
 * only through the Add and Remove actions passed to action, and create returns an implementation
 * that starts Empty.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

interface BarcodeScannerManager {
    sealed class State {
        object Empty : State() {
            override fun toString() = "Empty"
        }

        class HasBarcodeScanners(val scanners: List<BarcodeScanner>) : State() {
            override fun toString() = "HasBarcodeScanners"
        }
    }

    val state: com.torlatro.sdk.commons.state.State<State>

    sealed class Action {
        class AddBarcodeScanner(val scanner: BarcodeScanner) : Action()
        class RemoveBarcodeScanner(val scannerId: String) : Action()
    }

    fun action(action: Action)

    companion object {
        fun create(): BarcodeScannerManager = BarcodeScannerManagerImpl()
    }
}
