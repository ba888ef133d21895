package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Accessibility modes supported by card readers.
 *
 * This enum defines the available accessibility modes for payment readers:
 * - [HighContrast]: High contrast display mode
 * - [Speech]: Speech mode
 *
 * @see HighContrastModeType for high contrast color options
 */
public enum class AccessibilityModeType {
    /**
     * High contrast display mode.
     */
    HighContrast,

    /**
     * Speech mode.
     */
    Speech
}
