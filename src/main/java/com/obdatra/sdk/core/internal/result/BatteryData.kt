/*
 * Pairs a battery level with its charging status as one value.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.types.ChargingStatus

data class BatteryData(
    val batteryLevel: Int,
    val chargingStatus: ChargingStatus
)
