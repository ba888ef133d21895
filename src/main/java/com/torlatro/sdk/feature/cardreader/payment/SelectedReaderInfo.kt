/*
 * Builds the public description of a selected reader from internal info and stats, reducing the
 * battery state to three statuses.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCapabilities
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderSoftwareInfo

/**
 * Level at or below which a non-charging battery counts as low: 30 gives LowLevel, 31 gives
 * NotCharging.
 */
private const val LOW_BATTERY_LEVEL_BORDER = 30

class SelectedReaderInfo(
    val tag: String,
    val model: ReaderModel,
    val name: String,
    val color: ReaderColor,
    val serial: String,
    val capabilities: ReaderCapabilities,
    val software: ReaderSoftwareInfo,
    val batteryStatus: BatteryStatus
) {
    /**
     * Stats with no battery state are treated as Unknown, which falls through to NotCharging.
     */
    internal constructor(tag: String, info: CardReaderInfo, stats: CardReaderStats) : this(tag, info, stats.batteryState ?: ReaderBatteryState.Unknown)

    internal constructor(tag: String, info: CardReaderInfo, batteryState: ReaderBatteryState) : this(
        tag,
        info.model,
        info.name,
        info.color,
        info.serial,
        info.capabilities,
        info.software,
        when {
            // Charging wins regardless of level; Unknown and all other states report NotCharging,
            // so a reader with no battery data never shows as low.
            batteryState is ReaderBatteryState.Charging -> BatteryStatus.Charging
            batteryState is ReaderBatteryState.NotCharging && batteryState.level <= LOW_BATTERY_LEVEL_BORDER -> BatteryStatus.LowLevel
            else -> BatteryStatus.NotCharging
        }
    )
}
