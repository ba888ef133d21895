/*
 * Implements Shift as a data class in which only endDate may be null.
 */
package com.landavik.digitax.core.model

import java.util.Date

data class DefaultShift(
    override val id: Int,
    override val vehicleID: String,
    override val driverID: Int,
    override val startDate: Date,
    override val endDate: Date?,
) : Shift
