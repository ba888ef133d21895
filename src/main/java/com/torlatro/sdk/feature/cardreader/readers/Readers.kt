package com.torlatro.sdk.feature.cardreader.readers

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * XOR of [length] bytes from [offset]: the checksum that ends every frame.
 */
fun ByteArray.calculateXorChecksum(offset: Int, length: Int): Byte {
    var checksum = 0
    for (i in offset until offset + length) checksum = checksum xor this[i].toInt()
    return checksum.toByte()
}

fun CardReaderStats.Companion.create(
    cardPresenceState: CardPresenceState? = null,
    batteryState: ReaderBatteryState? = null,
    status: ReaderUpdateStatus? = null,
): CardReaderStats = CardReaderStatsImpl(cardPresenceState, batteryState, status)

/**
 * [isCharging], when given, keeps the battery level and sets only the charging flag; an unknown
 * level stays unknown.
 */
fun CardReaderStats.copy(
    cardPresenceState: CardPresenceState? = this.cardPresenceState,
    batteryState: ReaderBatteryState? = this.batteryState,
    updateStatus: ReaderUpdateStatus? = this.updateStatus,
    isCharging: Boolean? = null,
): CardReaderStats = CardReaderStatsImpl(
    cardPresenceState,
    if (isCharging == null) batteryState else when (batteryState) {
        is ReaderBatteryState.Charging -> ReaderBatteryState.create(isCharging, batteryState.level)
        is ReaderBatteryState.NotCharging -> ReaderBatteryState.create(isCharging, batteryState.level)
        else -> batteryState
    },
    updateStatus,
)
