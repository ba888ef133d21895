package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * No accessibility mode configuration.
 *
 * This configuration represents the normal display mode without any
 * special accessibility features enabled.
 *
 * @see AccessibilityModeConfig for configuration hierarchy
 * @see HighContrastModeType for high contrast alternatives
 */
public object NoAccessibilityModeConfig : AccessibilityModeConfig
