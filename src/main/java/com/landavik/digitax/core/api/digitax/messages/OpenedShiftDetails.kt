/*
 * Holds the opened-shift reply sent under command ID as fixed-width text and unsigned-string
 * fields. toShift turns it into a DefaultShift, parsing the start date and time on the way.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.model.DefaultShift
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.util.DateUtil
import java.text.ParseException
import com.landavik.digitax.core.api.digitax.model.intValue

data class OpenedShiftDetails(
    @Options(bytes = 4) val shiftId: UIntString,
    @Options(bytes = 10) val vehicleId: String,
    @Options(bytes = 8) val driverId: UIntString,
    @Options(bytes = 8) val shiftStartDate: String,
    @Options(bytes = 4) val shiftStartTime: String
) : TaximeterMessageData(COMMAND) {


    companion object {
        const val COMMAND = "ID"
    }

    /**
     * Joins the 8-byte date and 4-byte time strings through DateUtil.parseTaximeterDate and wraps
     * both kinds of parse failure in TaximeterAPIException, so callers handle one checked type;
     * the final DefaultShift argument is always null here.
     */
    @Throws(TaximeterAPIException::class)
    fun toShift(): Shift {
        val startDate = try {
            DateUtil.parseTaximeterDate(shiftStartDate, shiftStartTime)
        } catch (e: IllegalArgumentException) {
            throw TaximeterAPIException("Failed to parse start date ${e}", e)
        } catch (e: ParseException) {
            throw TaximeterAPIException("Failed to parse start date", e)
        }
        // Both ids go through the imported intValue extension on UIntString, while vehicleId is
        // passed on as read.
        return DefaultShift(
            shiftId.intValue(),
            vehicleId,
            driverId.intValue(),
            startDate,
            null
        )
    }
}
