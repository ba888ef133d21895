package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import java.util.concurrent.TimeUnit

internal const val METADATA_KEY_NAME = "com.torlatro.sdk.feature.cardreader.sdk.touch_areas"
/**
 * Poll interval for turning the pinpad on, and the longest single sleep.
 */
internal const val PINPAD_INTERVAL_MS: Long = 500

/**
 * The terminal's built-in pinpad: its UI lock and LED lights, the socket its reader talks over, and
 * the accessibility (speech, high contrast) the pinpad offers.
 */
internal interface PinpadManagerWrapper {
    fun lockUi()
    fun unlockUi()
    fun setLedLightsVisible(visible: Boolean)

    /**
     * Switches the pinpad on and opens its socket; null when it is not on within [timeout].
     */
    fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket?
    fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig)
    fun formatNumber(number: Long): String
    fun availableAccessibilityModes(): List<AccessibilityModeType>
    fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<HighContrastModeType>
    fun setNightMode(mode: Int)
    fun say(id: Long, message: CharSequence)
    fun silent(id: Long)
}
