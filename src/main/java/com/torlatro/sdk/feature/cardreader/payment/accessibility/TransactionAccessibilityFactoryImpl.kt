/*
 * Chooses the accessibility mode a transaction starts in. It asks the services proxy which modes
 * are available, picks one, expands it through the injected configurator, and returns high
 * contrast only when that expansion contains a high-contrast config.
 */
package com.torlatro.sdk.feature.cardreader.payment.accessibility

import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType

internal class TransactionAccessibilityFactoryImpl(
    private val accessibilityServicesProxy: AccessibilityServicesProxy,
    private val accessibilityConfigurator: (AccessibilityModeType) -> List<AccessibilityModeConfig>
) : TransactionAccessibilityFactory {

    override fun initialAccessibilityConfig(): AccessibilityMode {
        val accessibilityModes = accessibilityServicesProxy.availableInitialAccessibilityModes()

        // With no available modes the configurator is never called.
        if (accessibilityModes.isEmpty()) {
            return AccessibilityMode.NotRequested
        }

        // Speech wins regardless of its position in the list; otherwise the first listed mode is
        // used.
        val preferredParameter = if (accessibilityModes.contains(AccessibilityModeType.Speech))
            AccessibilityModeType.Speech
        else accessibilityModes.firstOrNull() ?: return AccessibilityMode.NotRequested

        val contrastMode = accessibilityConfigurator(preferredParameter)
            .filterIsInstance<HighContrastModeType>()
            .firstOrNull()
            ?: return AccessibilityMode.NotRequested

        return AccessibilityMode.HighContrast(contrastMode)
    }
}
