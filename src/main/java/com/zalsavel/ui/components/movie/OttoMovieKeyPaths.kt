package com.zalsavel.ui.components.movie

import com.airbnb.lottie.model.KeyPath

// Lottie key paths whose colours are set from the movie style.
enum class OttoMovieKeyPaths(val keyPath: KeyPath) {
    /**
     * "**" matches at any depth, so every element with this exact name anywhere in the animation
     * is coloured.
     */
    SHADOW_FILL(KeyPath("**", "Shadow Fill")),
    OUTLINE_STROKE(KeyPath("**", "Illustration Outline")),
    OUTLINE_STROKE2(KeyPath("**", "Illustration Outline 2")),
    OUTLINE_STROKE3(KeyPath("**", "Illustration Outline 3")),
    FILL(KeyPath("**", "Illustration Fill")),
    FILL2(KeyPath("**", "Illustration Fill 2")),
    FILL3(KeyPath("**", "Illustration Fill 3")),
}
