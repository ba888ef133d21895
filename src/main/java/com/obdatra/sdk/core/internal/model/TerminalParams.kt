/*
 * Groups battery, software, P2PE and PED values, whose types match the streams exposed by
 * TerminalDevice, into one immutable value.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.result.BatteryData
import com.obdatra.sdk.core.internal.result.P2PEStatus
import com.obdatra.sdk.core.internal.result.PEDConfig
import com.obdatra.sdk.core.internal.result.SoftwareInfo

data class TerminalParams(
    val batteryData: BatteryData,
    val softwareInfo: SoftwareInfo,
    val p2peStatus: P2PEStatus,
    val pedConfig: PEDConfig
)
