package com.torlatro.sdk.feature.cardreader.payment.accessibility

import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType

/**
 * The accessibility modes a transaction should start in, read from the device's accessibility
 * services.
 */
internal interface AccessibilityServicesProxy {
    fun availableInitialAccessibilityModes(): List<AccessibilityModeType>
}

/**
 * A running screen reader (touch exploration, e.g. TalkBack) asks for speech.
 */
internal class AccessibilityServicesProxyImpl(private val context: Context) : AccessibilityServicesProxy {
    override fun availableInitialAccessibilityModes(): List<AccessibilityModeType> {
        val manager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        return listOfNotNull(AccessibilityModeType.Speech.takeIf { manager.isEnabled && manager.isTouchExplorationEnabled })
    }
}
