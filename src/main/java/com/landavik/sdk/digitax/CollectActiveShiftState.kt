package com.landavik.sdk.digitax

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Collects and emits the active shift state changes.
 *
 * This function listens to the `shiftService.activeShiftState` flow and updates
 * `_activeShiftState` and `_activeShiftChannel` accordingly whenever a change occurs.
 */
internal suspend fun DigitaxTaximeter.collectActiveShiftState(): Nothing = coroutineScope {
    shiftService.activeShiftState.collect { activeShift ->
        _activeShiftState.update { activeShift }
        // State is updated first; send may suspend, pausing collection of further shift states.
        _activeShiftChannel.send(activeShift.value)
    }
}
