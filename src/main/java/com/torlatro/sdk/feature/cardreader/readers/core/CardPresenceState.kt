package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Represents the current card presence state detected by a card reader.
 *
 * Enum values represent different ways a payment card can be presented to the reader:
 * - [Unknown]: Initial or undetermined state
 * - [NotPresented]: No card detected
 * - [CardInserted]: Card inserted into chip/EMV slot
 * - [CardSwiped]: Card swiped through magnetic stripe reader
 * - [CtlsCardRead]: Card read via Contactless (NFC) interface
 *
 * @see CardReaderStats.cardPresenceState
 */
public enum class CardPresenceState {
    /**
     * Initial state or presence state not yet determined.
     */
    Unknown,

    /**
     * No card detected.
     */
    NotPresented,

    /**
     * Card is inserted into the chip reader slot.
     */
    CardInserted,

    /**
     * Card has been swiped through the magnetic stripe reader.
     */
    CardSwiped,

    /**
     * Card has been read via the Contactless (NFC) interface.
     */
    CtlsCardRead;

    /** True for every state except [Unknown] and [NotPresented]. */
    public val isCardPresented: Boolean
        get() = this != Unknown && this != NotPresented
}
