/*
 * Holds one snapshot of a card reader's card presence, battery and update status. All three values
 * are set once in the constructor and never change, and each getter just returns the matching
 * field.
 */
package com.torlatro.sdk.feature.cardreader.readers;

import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState;
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats;
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState;
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus;

public final class CardReaderStatsImpl implements CardReaderStats {

    public final CardPresenceState cardPresenceState;
    public final ReaderBatteryState batteryState;
    public final ReaderUpdateStatus updateStatus;

    /**
     * Stores the three arguments as given, without null checks, so a getter can return null if
     * null was passed.
     */
    public CardReaderStatsImpl(final CardPresenceState cardPresenceState, final ReaderBatteryState batteryState, final ReaderUpdateStatus updateStatus) {
        this.cardPresenceState = cardPresenceState;
        this.batteryState = batteryState;
        this.updateStatus = updateStatus;
    }

    @Override
    public ReaderBatteryState getBatteryState() {
        return batteryState;
    }

    @Override
    public CardPresenceState getCardPresenceState() {
        return cardPresenceState;
    }

    @Override
    public ReaderUpdateStatus getUpdateStatus() {
        return updateStatus;
    }
}
