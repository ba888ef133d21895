/*
 * Printer state under command XRP: a Status value plus a bit mask that the flag methods test.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData

class PrinterStatus(
    val status: Status,
    val mask: Int = 0
) : TaximeterMessageData(COMMAND) {

    companion object {
        const val COMMAND = "XRP"
    }

    fun isReady(): Boolean = status == Status.Ready
    /**
     * Each flag tests one bit, 1, 2, 4 and 16; mask 5 sets missingPaper and paperLeverIsOpen, and
     * the default 0 clears every flag.
     */
    fun missingPaper() = mask and 0b0001 > 0
    fun poweredOff() = mask and 0b0010 > 0
    fun paperLeverIsOpen() = mask and 0b0100 > 0
    fun notResponding() = mask and 0b00010000 > 0

    enum class Status {
        Ready,
        Busy,
        OutOfLine
    }
}
