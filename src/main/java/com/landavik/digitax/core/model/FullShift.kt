/*
 * An open Shift that holds the given values; endDate may be null.
 */
package com.landavik.digitax.core.model

import java.util.Date

open class FullShift(
    override val id: Int,
    override val vehicleID: String,
    override val driverID: Int,
    override val startDate: Date,
    override val endDate: Date?
) : Shift
