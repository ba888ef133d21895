/*
 * Converts between signed Java bytes and unsigned 0–255 ints, throwing AssertionError for values
 * outside that range.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps;

import java.util.Locale;

class BinaryUtil {


    public static int ubyteToInt(byte b) {
        // Masking with 0xFF lifts negative bytes, so (byte) -97 becomes 159.
        int uintExpectedValue = (b & 0xFF);
        assertByteRange(uintExpectedValue);
        return uintExpectedValue;
    }

    public static byte intToUbyte(int intToCast) {
        // The cast keeps only the low 8 bits (200 becomes -56) and is done before the check so the
        // message can show it.
        byte dodgyByte = (byte) (intToCast);
        if (intToCast < 0 || intToCast > 0xFF) {
            throw new AssertionError(String.format(
                    Locale.ENGLISH,
                    "Dodgy byte conversion: int 0x%02x -> byte 0x%02x, int is: %d",
                    intToCast,
                    dodgyByte,
                    intToCast));
        }
        return dodgyByte;
    }

    public static void assertByteRange(int intToCheck) {
        intToUbyte(intToCheck);
    }
}
