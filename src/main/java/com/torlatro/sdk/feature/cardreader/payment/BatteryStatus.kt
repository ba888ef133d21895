package com.torlatro.sdk.feature.cardreader.payment

/**
 * Names three battery conditions: charging, not charging and low level.
 */
enum class BatteryStatus {
    Charging,
    NotCharging,
    LowLevel,
}
