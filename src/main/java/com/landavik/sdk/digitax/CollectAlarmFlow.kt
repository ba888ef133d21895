package com.landavik.sdk.digitax

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Collects and processes alarm states emitted from the device's alarm flow.
 *
 * This function listens to `vehicleService.alarmFlow` and updates
 * `_alarmFlow` with the received alarm state.
 */
internal suspend fun DigitaxTaximeter.collectAlarmFlow() = coroutineScope {
    // Suspends until the source completes; each state overwrites the last, and equal consecutive
    // states are not re-emitted.
    vehicleService.alarmFlow.collect { alarmState -> _alarmFlow.update { alarmState } }
}
