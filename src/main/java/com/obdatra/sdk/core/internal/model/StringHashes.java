package com.obdatra.sdk.core.internal.model;

public final class StringHashes {

    /**
     * Adds a `String` to a hash incorporating the value, an offset, and a multiplier.
     *
     * @param value The value to be added to the hash. May not be `null`.
     * @param currentHash The current hash.
     * @param modulator A number used to further diffuse the hash, typically a prime number.
     */
    public static int combineStringHash(String value, int currentHash, int modulator) {
        return (currentHash + value.hashCode()) * modulator;
    }
}
