package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * High contrast display modes for accessibility.
 *
 * Each mode is a specific text and background color combination.
 */
public enum class HighContrastModeType : AccessibilityModeConfig {
    /** White text on black background */
    HighContrastWhiteOnBlack,

    /** Black text on yellow background */
    HighContrastBlackOnYellow,

    /** Black text on white background */
    HighContrastBlackOnWhite,

    /** White text on blue background */
    HighContrastWhiteOnBlue,
}
