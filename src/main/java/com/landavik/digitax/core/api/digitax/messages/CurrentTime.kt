/*
 * Holds a device clock reading as separate unsigned fields and turns them into a Date and a text
 * timestamp. asDate builds the Date through GregorianCalendar, and toString formats that Date.
 * Seconds default to 0 when not supplied.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt8

import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import com.landavik.digitax.core.api.digitax.model.intValue

/**
 * CommandCD
 */
class CurrentTime(
    val minute: UInt8,
    val hour: UInt8,
    val month: UInt8,
    val day: UInt8,
    val year: UInt16,
    val dst: UInt8,
    val seconds: UInt8 = UInt8(0.toByte())
    ) : TaximeterMessageData(COMMAND) {

    /**
     * Locale.US keeps the digits and separators fixed whatever the device locale, and a reading
     * without seconds prints as :00.
     */
    override fun toString(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(asDate)
    }

    /**
     * Rebuilt on each access in the default time zone. A raw month of 3 becomes index 2, which is
     * March. The calendar is lenient by default, so out-of-range values such as day 32 roll over
     * into the next month rather than failing.
     */
    val asDate: Date get() = GregorianCalendar(
        year.intValue(),
        month.intValue() - 1,// month starts at 0 for GregorianCalendar
        day.intValue(),
        hour.intValue(),
        minute.intValue(),
        seconds.intValue()
    ).time

    companion object {
        const val COMMAND = "CD"
    }

}
