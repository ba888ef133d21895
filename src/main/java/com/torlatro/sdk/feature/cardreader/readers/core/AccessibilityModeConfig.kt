package com.torlatro.sdk.feature.cardreader.readers.core

/**
 * Configuration interface for reader accessibility modes.
 *
 * This is a marker interface with specialized implementations for different accessibility modes:
 * - [HighContrastModeType]: Configuration for high contrast display mode
 * - [NoAccessibilityModeConfig]: Configuration for disabled/normal mode
 */
public interface AccessibilityModeConfig
