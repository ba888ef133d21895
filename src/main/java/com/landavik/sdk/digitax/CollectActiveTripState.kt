package com.landavik.sdk.digitax

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Collects and emits the active trip state changes.
 *
 * This function listens to the `tripService.activeTripState` flow and updates
 * `_activeTripState` and `_activeTripChannel` accordingly whenever trip state changes occur.
 */
internal suspend fun DigitaxTaximeter.collectActiveTripState(): Nothing = coroutineScope {
    tripService.activeTripState.collect { activeTripState ->
        _activeTripState.update { activeTripState }
        // State is updated first; send may suspend, pausing collection of further trip states.
        _activeTripChannel.send(activeTripState.value)
    }
}
