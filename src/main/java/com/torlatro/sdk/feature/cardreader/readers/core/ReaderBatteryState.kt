/*
 * Models battery status; create gives Charging or NotCharging only for levels 0 to 100, so level
 * 101 or -1 yields Unknown.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

sealed class ReaderBatteryState {
    object Unknown : ReaderBatteryState()
    class Charging(val level: Int) : ReaderBatteryState()
    class NotCharging(val level: Int) : ReaderBatteryState()

    companion object {
        fun create(isCharging: Boolean, level: Int) =
            if (level in 0..100 && isCharging) Charging(level)
            else if (level in 0..100 && !isCharging) NotCharging(level)
            else Unknown
    }
}
