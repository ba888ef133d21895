/*
 * Extension properties that turn a calendar into date digits, time digits and its UTC offset.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence

import java.util.Calendar

/**
 * Calendar months start at zero, hence the +1. For example, 7 March 2024 gives 24*10000 + 3*100 +
 * 7 = 240307.
 */
internal val Calendar.YYMMDD: NumericSequence
    get() =
        NumericSequence.of(
            this.get(Calendar.YEAR).rem(100).toLong() * 10000L +
                (this.get(Calendar.MONTH) + 1L) * 100L +
                this.get(Calendar.DAY_OF_MONTH)
        )

/**
 * @return the time of day as HHMMSS digits
 */
internal val Calendar.HHMMSS: NumericSequence
    get() =
        NumericSequence.of(
            this.get(Calendar.HOUR_OF_DAY) * 10000L
                + this.get(Calendar.MINUTE) * 100L
                + this.get(Calendar.SECOND)
        )

/**
 * @return offset in seconds
 */
internal val Calendar.offsetInSeconds: Long
    get() {
        // Uses the zone's offset at this calendar's instant, so daylight time is counted. For
        // example, 7200000 ms becomes 7200.
        return this.timeZone.getOffset(this.timeInMillis) / 1000L
    }
