/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

/**
 * A card status report. On the wire: "present emv msr maskedTrack2 plainTrack2", flags 0/1,
 * tracks as text or "-".
 */
public class CardData {
    private final CardStatus cardStatus;
    private final Track2Data maskedTrack2Data;
    private final Track2Data plainTrack2Data;

    public CardData(CardStatus cardStatus, Track2Data maskedTrack2Data, Track2Data plainTrack2Data) {
        this.cardStatus = cardStatus;
        this.maskedTrack2Data = maskedTrack2Data;
        this.plainTrack2Data = plainTrack2Data;
    }

    public static CardData parse(String payload) {
        String[] f = payload.trim().split(" ");
        return new CardData(
                new CardStatus("1".equals(f[0]), "1".equals(f[1]), "1".equals(f[2])),
                f.length > 3 && !"-".equals(f[3]) ? new Track2Data(f[3]) : null,
                f.length > 4 && !"-".equals(f[4]) ? new Track2Data(f[4]) : null);
    }

    public CardStatus getCardStatus() { return cardStatus; }
    public Track2Data getMaskedTrack2Data() { return maskedTrack2Data; }
    public Track2Data getPlainTrack2Data() { return plainTrack2Data; }
    public String getSredData() { return null; }
    public String getSredKSN() { return null; }
    public String getPlainTrack1Data() { return null; }
    public String getPlainTrack1String() { return null; }
    public String getPlainTrack2String() { return plainTrack2Data == null ? null : plainTrack2Data.toString(); }
    public String getPlainTrack3String() { return null; }
}
