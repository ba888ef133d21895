/*
 * Keeps manager state in a MutableState and routes every action through the reducer.
 */
package com.torlatro.sdk.feature.cardreader.peripherals.barcode

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.util.Log

internal class BarcodeScannerManagerImpl(
    initialState: BarcodeScannerManager.State = BarcodeScannerManager.State.Empty
) : BarcodeScannerManager {
    override val state: MutableState<BarcodeScannerManager.State> = MutableState.create(initialState)

    override fun action(action: BarcodeScannerManager.Action) {
        // The reducer receives the value that update supplies, not a separate earlier read.
        state.update {
            val newState = action.reduce(it)
            // Only the State and Action toString texts are logged, so scanner lists never appear.
            Log.barcodeScanner.d("State: $it -> $newState. Action: $action")
            newState
        }
    }
}
