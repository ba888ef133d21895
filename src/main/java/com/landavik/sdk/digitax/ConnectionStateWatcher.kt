/*
 * Forwards each connection state from the taximeter API to the taximeter's state flow and its
 * connected channel, suspending for as long as the collection lasts.
 */
package com.landavik.sdk.digitax

import com.landavik.sdk.TaximeterHealth

internal class ConnectionStateWatcher(
    private val taximeter: DigitaxTaximeter
) {
    suspend fun run() {
        taximeter.taximeterAPI.connectionState.collect { state ->
            taximeter._connectionState.emit(state)
            taximeter._connectedChannel.trySend(state.isStarted)

            // A started connection reports health from hasResponse; otherwise null is sent in
            // place of a health value.
            if (state.isStarted) {
                taximeter._healthChannel.trySend(TaximeterHealth(state.hasResponse))
            } else {
                taximeter._healthChannel.trySend(null)
            }
        }
    }
}
