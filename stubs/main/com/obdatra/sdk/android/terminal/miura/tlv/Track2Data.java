/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura.tlv;

import com.obdatra.sdk.android.terminal.miura.enums.ServiceCode;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** Track 2 of a magnetic stripe, "PAN=YYMM SSS…" (masked or plain). */
public class Track2Data implements Serializable {
    private final String track;

    public Track2Data(String track) {
        this.track = track;
    }

    public byte[] getRaw() {
        return track.getBytes(StandardCharsets.US_ASCII);
    }

    /** The three digits after the separator and the expiry date; null when the track is too short. */
    public ServiceCode getServiceCode() {
        int sep = track.indexOf('=');
        if (sep < 0 || track.length() < sep + 8) return null;
        return new ServiceCode(track.substring(sep + 5, sep + 8));
    }

    @Override
    public String toString() {
        return track;
    }
}
