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
 * The terminal's pinpad as the TouchV1 reader uses it: its socket, its UI lock and LEDs, and the
 * accessibility the terminal offers.
 */
internal interface PinpadManagerWrapper {
    /**
     * Turns the pinpad on and opens its socket; null when it does not come on within [timeout].
     */
    fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket?
    fun lockUi()
    fun unlockUi()
    fun setLedLightsVisible(visible: Boolean)
    fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig)
    fun formatNumber(number: Long): String
    fun availableAccessibilityModes(): List<AccessibilityModeType>
    fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType): List<HighContrastModeType>
    fun setNightMode(mode: Int)
    fun say(id: Long, message: CharSequence)
    fun silent(id: Long)
}
