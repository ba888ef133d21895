/*
 * Encodes a non-negative long into a fixed-length byte field as packed decimal, with leading zero
 * bytes filling the unused high end.
 */
package com.torlatro.sdk.feature.cardreader.readers.core;

import kotlin.collections.ArraysKt;

public final class NumericSequenceImpl implements NumericSequence {

    public final long input;

    public NumericSequenceImpl(long input) {
        this.input = input;
        // Zero passes this check and encodes to all zero bytes.
        if (input < 0) {
            throw new IllegalArgumentException("Only positive values are allowed");
        }
    }

    @Override
    public void encode(byte[] bytes, int offset, int len) {
        final byte[] result = new byte[len];
        // Packs two decimal digits per byte (BCD), right-aligned
        long n = input;
        // Example: 1234 with len 3 gives 00 12 34. The loop also stops when i drops below zero, so
        // digits that do not fit into len bytes are dropped from the high end.
        for (int i = ArraysKt.getLastIndex(result); n > 0 && i >= 0; i--, n /= 100) {
            long nibble = n % 100;
            result[i] = (byte) ((nibble / 10 * 0x10) + (nibble % 10));
        }
        System.arraycopy(result, 0, bytes, offset, len);
    }

}
