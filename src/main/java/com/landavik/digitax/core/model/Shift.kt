/*
 * Describes a work shift. Its endDate can be null, so a shift may have no end.
 */
package com.landavik.digitax.core.model

import java.util.Date

interface Shift {
    val id: Int
    val startDate: Date
    val endDate: Date?
    val vehicleID: String
    val driverID: Int
}
