package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * What the device does for an accessibility mode: switch it on or off (null, null), speak a
 * message (SSML text under an id), and write numbers the way its speech reads them.
 */
interface PaymentsAccessibilityDelegate {
    fun setAccessibilityMode(mode: AccessibilityModeType?, config: AccessibilityModeConfig?)

    fun say(id: Long, text: CharSequence)

    fun formatNumber(number: Long): String
}
