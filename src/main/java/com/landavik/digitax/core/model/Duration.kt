/*
 * Splits a whole-second count into hours, minutes and seconds for clock-style display.
 */
package com.landavik.digitax.core.model

data class Duration(val seconds: Long) {
    val hourPart get() = seconds / (60 * 60)
    val minutePart get() = (seconds % (60 * 60)) / 60
    val secondsPart get() = seconds % 60

    /**
     * 3725 seconds gives 01:02:05.
     */
    fun asHMS(): String =
        "${"%02d".format(hourPart)}:${"%02d".format(minutePart)}:${"%02d".format(secondsPart)}"
}
