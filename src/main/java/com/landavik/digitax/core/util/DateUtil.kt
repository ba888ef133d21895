/*
 * Converts between Dates and the taximeter's text date and time fields, and its counts of minutes
 * or seconds since the start of 2008. All formatting uses Stockholm time.
 */
package com.landavik.digitax.core.util

import com.landavik.digitax.core.api.digitax.model.UInt32
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {

    /**
     * This is a getter, so each access builds a new SimpleDateFormat; that class is not
     * thread-safe, so no instance is shared.
     */
    val FORMAT_ISO_8601
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Europe/Stockholm")
        }

    val FORMAT_DIGITAX_DATE
        get() = SimpleDateFormat("ddMMyyyyHHmm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Europe/Stockholm")
        }

    fun parseTaximeterDate(date: String, time: String): Date {
        return FORMAT_DIGITAX_DATE.parse(date + time)
    }

    fun digitaxDateToString(minutes: UInt32): String {
        val date = parseTaximeterDate("01012008", "0000").addMinutes(minutes.toLong())
        return FORMAT_ISO_8601.format(date)
    }

    fun digitaxDateFromSecondsToString(seconds: UInt32): String {
        val date = parseTaximeterDate("01012008", "0000").addSeconds(seconds.toLong())
        return FORMAT_ISO_8601.format(date)
    }

    fun digitaxDateFromSecondsToDate(seconds: UInt32): Date {
        return parseTaximeterDate("01012008", "0000").addSeconds(seconds.toLong())
    }

    /**
     * The first 8 characters are ddMMyyyy and the last 4 are HHmm, which match the two arguments
     * of parseTaximeterDate.
     */
    fun toTaximeterDate(date: Date): TaximeterDate {
        val formattedDate = FORMAT_DIGITAX_DATE.format(date)
        return TaximeterDate(
            date = formattedDate.substring(0, 8),
            time = formattedDate.substring(8, 12)
        )
    }

    class TaximeterDate(val date: String, val time: String)
}
