/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

/** A TLV tag number and what it means. */
public class Tag {
    public final int tag;
    public final Description description;

    public Tag(int tag) {
        this.tag = tag;
        this.description = Description.of(tag);
    }

    public Tag(Description description) {
        this.tag = description.getTag();
        this.description = description;
    }
}
