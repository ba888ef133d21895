/*
 * Describes a closed shift: shift, car and driver numbers plus start and end dates and times, each
 * annotated with a fixed byte count. Those counts add up to 46. Being a data class, two instances
 * compare equal when all seven values match.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UIntString

/**
 * CommandSS
 */
data class ClosedShiftDetails(
    @Options(bytes = 4) val shiftNumber: UIntString,
    @Options(bytes = 10) val carNumber: UIntString,
    @Options(bytes = 8) val driverNumber: UIntString,
    @Options(bytes = 8) val shiftStartDate: String,
    @Options(bytes = 4) val shiftStartTime: String,
    @Options(bytes = 8) val shiftEndDate: String,
    @Options(bytes = 4) val shiftEndTime: String
) : TaximeterMessageData(COMMAND) {
    companion object {
        const val COMMAND = "SS"
    }
}
