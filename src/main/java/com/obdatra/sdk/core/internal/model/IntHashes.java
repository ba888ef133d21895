package com.obdatra.sdk.core.internal.model;

public final class IntHashes {

    /**
     * Adds an `int` to a hash incorporating the value, an offset, and a multiplier.
     *
     * @param value The value to be added to the hash.
     * @param currentHash The current hash.
     * @param modulator A number used to further diffuse the hash, typically a prime number.
     */
    public static int combineIntHash(int value, int currentHash, int modulator) {
        return (currentHash + Integer.hashCode(value)) * modulator;
    }
}
