/*
 * Holds one reader offered for use: its tag, info, battery state and online flag, plus the
 * internal reader it wraps.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState

/**
 * Only code in this module can construct instances.
 */
class AvailableReader internal constructor(
    val tag: String,
    val info: CardReaderInfo,
    val batteryState: ReaderBatteryState,
    val isOnline: Boolean,
    internal val reader: Reader,
) {}
