/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** BER-TLV decoding and encoding. */
public class TLVParser {
    public static List<TLVObject> decode(byte[] bytes) {
        List<TLVObject> out = new ArrayList<>();
        if (bytes == null) return out;
        int pos = 0;
        while (pos < bytes.length) {
            int first = bytes[pos] & 0xFF;
            int tag = first;
            int tagBytes = 1;
            if ((first & 0x1F) == 0x1F) {
                int next;
                do {
                    next = bytes[pos + tagBytes] & 0xFF;
                    tag = (tag << 8) | next;
                    tagBytes++;
                } while ((next & 0x80) == 0x80);
            }
            int lenPos = pos + tagBytes;
            int len = bytes[lenPos] & 0xFF;
            int lenBytes = 1;
            if ((len & 0x80) == 0x80) {
                int count = len & 0x7F;
                len = 0;
                for (int i = 1; i <= count; i++) len = (len << 8) | (bytes[lenPos + i] & 0xFF);
                lenBytes += count;
            }
            int valuePos = lenPos + lenBytes;
            byte[] value = new byte[len];
            System.arraycopy(bytes, valuePos, value, 0, len);
            TLVObject tlv = new TLVObject(first, new Tag(tag), tagBytes, len, lenBytes);
            tlv.setData(value);
            if (tlv.isConstructed()) tlv.constructedTLVObject = decode(value);
            out.add(tlv);
            pos = valuePos + len;
        }
        return out;
    }

    public static byte[] encode(List<TLVObject> objects) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TLVObject tlv : objects) {
            byte[] value = tlv.isConstructed() && !tlv.getConstrustedTLV().isEmpty()
                    ? encode(tlv.getConstrustedTLV()) : tlv.getRawData();
            byte[] one = encode(tlv.getTag().tag, value);
            out.write(one, 0, one.length);
        }
        return out.toByteArray();
    }

    public static byte[] encode(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean started = false;
        for (int shift = 24; shift >= 0; shift -= 8) {
            int b = (tag >> shift) & 0xFF;
            if (b != 0 || started || shift == 0) {
                out.write(b);
                started = true;
            }
        }
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else if (len < 0x100) {
            out.write(0x81);
            out.write(len);
        } else {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }
}
