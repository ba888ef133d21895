/*
 * Maps an integer to a charging state; any value other than 0, 1 or 2 yields Unknown.
 */
package com.obdatra.sdk.core.internal.types

enum class ChargingStatus(val chargingStatus: Int,) {
    Unknown(-1,),
    OnBattery(0,),
    Charging(1,),
    Charged(2,),
    ;

    companion object {
        fun map(chargingStatus: Int,): ChargingStatus {
            return values().find { it.chargingStatus == chargingStatus } ?: Unknown
        }
    }
}
