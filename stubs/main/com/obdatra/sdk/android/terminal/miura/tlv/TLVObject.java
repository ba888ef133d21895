/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** One TLV element; a constructed one (tag bit 0x20 of its first byte) holds child elements. */
public class TLVObject {
    private final Tag tag;
    private final boolean constructed;
    private final int vLength;
    private byte[] data;
    public List<TLVObject> constructedTLVObject = new ArrayList<>();

    public TLVObject(int firstByte, Tag tag, int tagBytesRead, int vLength, int lengthFieldSize) {
        this.tag = tag;
        this.constructed = (firstByte & 0x20) == 0x20;
        this.vLength = vLength;
    }

    public TLVObject(Description description, List<TLVObject> children) {
        this.tag = new Tag(description);
        this.constructed = true;
        this.constructedTLVObject = new ArrayList<>(children);
        this.data = TLVParser.encode(children);
        this.vLength = data.length;
    }

    public TLVObject(Description description, byte[] data) {
        this.tag = new Tag(description);
        this.constructed = false;
        this.data = data;
        this.vLength = data.length;
    }

    public Tag getTag() { return tag; }

    public boolean isConstructed() { return constructed; }

    public int getvLength() { return vLength; }

    public int getConstructedTLVLength() { return vLength; }

    public void setData(byte[] data) { this.data = data; }

    public byte[] getRawData() { return data; }

    public List<TLVObject> getConstrustedTLV() { return constructedTLVObject; }

    /** The value as text: ASCII for text tags, upper-case hex for the others. */
    public String getData() {
        if (data == null) return null;
        return tag.description.isText() ? new String(data, StandardCharsets.US_ASCII) : HexUtil.bytesToHexStrings(data);
    }

    @Override
    public String toString() {
        return tag.description + "(" + Integer.toHexString(tag.tag).toUpperCase() + ")=" + getData();
    }
}
