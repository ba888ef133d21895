package com.obdatra.sdk.hips.ui.internal.model;

import androidx.annotation.NonNull;

/**
 * A utility class that holds a helper for constructing a {@link StringBuilder}.
 */
public final class StringBuilders {

    /**
     * Returns a builder that already holds the given text. A null argument is appended as the four
     * characters "null".
     */
    @NonNull
    public static StringBuilder startBuilder(String initial) {
        return new StringBuilder().append(initial);
    }

}
