/*
 * A FullShift subtype that adds no fields or behaviour and passes every constructor argument
 * straight through.
 */
package com.landavik.digitax.core.model

import java.util.Date

class FullShiftNorway(
    id: Int,
    vehicleID: String,
    driverID: Int,
    startDate: Date,
    endDate: Date?,
) : FullShift(
    id = id,
    vehicleID = vehicleID,
    driverID = driverID,
    startDate = startDate,
    endDate = endDate
)
