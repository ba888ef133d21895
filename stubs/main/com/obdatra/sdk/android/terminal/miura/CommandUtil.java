/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura;

import com.obdatra.sdk.android.terminal.miura.tlv.Description;
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject;

import java.util.List;

public class CommandUtil {
    /** The first element with this description, searching each element's children before its siblings; null if none. */
    public static TLVObject firstMatch(List<TLVObject> tlvs, Description description) {
        if (tlvs == null) return null;
        for (TLVObject tlv : tlvs) {
            if (tlv.getTag().description == description) return tlv;
            if (tlv.isConstructed()) {
                TLVObject inner = firstMatch(tlv.getConstrustedTLV(), description);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
