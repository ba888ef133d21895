package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.EmptyShiftProgress

import kotlinx.coroutines.flow.Flow

/**
 * Empty the stored shifts.
 * Returns a Flow that emits the progress.
 */
suspend fun DigitaxTaximeter.runEmptyShifts(): Flow<EmptyShiftProgress> {
    // Progress is observed by collecting the Flow returned by shiftService.
    return shiftService.emptyShifts()
}
