package com.landavik.digitax.core.model

/**
 * Represents an empty shift.
 *
 * @property shiftId The identifier of the empty shift
 */
public data class EmptyShiftItem(
    val shiftId: Int,
)
