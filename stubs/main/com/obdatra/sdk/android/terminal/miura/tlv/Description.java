/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

/**
 * The TLV tags the project reads or writes. The templates (E0…E4) are this replacement's own;
 * the others are the EMV tags. Text tags carry ASCII, the others are shown as hex.
 */
public enum Description {
    Command_Data(0xE0, false),
    Transaction_Approved(0xE1, false),
    Transaction_Declined(0xE2, false),
    Online_Authorisation_Required(0xE4, false),
    Application_Label(0x50, true),
    Cardholder_Name(0x5F20, true),
    Application_Identifier_AID_terminal(0x9F06, false),
    Application_Cryptogram(0x9F26, false),
    Terminal_Verification_Results(0x95, false),
    Transaction_Status_Information(0x9B, false),
    Time(0x9F21, false),
    Authorisation_Response_Code(0x8A, true),
    Amount_Authorised_Numeric(0x9F02, false),
    Amount_Other_Numeric(0x9F03, false),
    Transaction_Currency_Code(0x5F2A, false),
    ICC_Masked_Track_2(0xDF8122, false),
    Masked_Track_2(0xDF8123, true),
    Unknown(0, false);

    private final int tag;
    private final boolean text;

    Description(int tag, boolean text) {
        this.tag = tag;
        this.text = text;
    }

    public int getTag() {
        return tag;
    }

    public boolean isText() {
        return text;
    }

    public static Description of(int tag) {
        for (Description d : values()) if (d.tag == tag) return d;
        return Unknown;
    }
}
