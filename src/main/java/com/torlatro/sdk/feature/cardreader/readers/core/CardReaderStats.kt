package com.torlatro.sdk.feature.cardreader.readers.core

import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus

/**
 * Status information for a connected card reader.
 *
 * Provides access to battery state, card presence detection, and update status.
 *
 * @see ReaderBatteryState for battery information
 * @see CardPresenceState for card detection
 */
public interface CardReaderStats {
    /**
     * Current card presence detection state.
     */
    public val cardPresenceState: CardPresenceState?

    /**
     * Current battery state of the reader.
     *
     * @see ReaderBatteryState
     */
    public val batteryState: ReaderBatteryState?

    /**
     * Firmware update status information.
     *
     * @see ReaderUpdateStatus
     */
    public val updateStatus: ReaderUpdateStatus?

    public companion object
}
