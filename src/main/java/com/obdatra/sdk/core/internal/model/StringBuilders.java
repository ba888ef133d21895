/*
 * Starts a default-capacity StringBuilder holding firstPart; a null argument appends "null".
 */
package com.obdatra.sdk.core.internal.model;

public final class StringBuilders {

    @SuppressWarnings("StringBufferWithoutInitialCapacity")
    public static StringBuilder createBuilder(String firstPart) {
        return new StringBuilder().append(firstPart);
    }
}
