/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

/** What the terminal's card reader reports: a card in the chip slot, its EMV support, a swipe read. */
public class CardStatus {
    private final boolean cardPresent;
    private final boolean emvCompatible;
    private final boolean msrDataAvailable;

    public CardStatus(boolean cardPresent, boolean emvCompatible, boolean msrDataAvailable) {
        this.cardPresent = cardPresent;
        this.emvCompatible = emvCompatible;
        this.msrDataAvailable = msrDataAvailable;
    }

    public boolean isCardPresent() { return cardPresent; }
    public boolean isEMVCompatible() { return emvCompatible; }
    public boolean isMSRDataAvailable() { return msrDataAvailable; }
}
