/*
 * Adapts the platform PinpadManager and its PaymentFlowManager to the SDK's pinpad interface. Most
 * calls go to the payment flow manager, which is resolved lazily and replaced by the inner mock
 * when the platform does not provide one; the mock forwards only LED visibility and UI locking to
 * the pinpad manager. openPinpad first polls turnOn until the status reads on, then wraps the
 * pinpad's streams in a socket that closes itself through a broadcast listener. Accessibility
 * enums are mapped to integer codes and back, and unknown codes are dropped.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.touchv1

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.android.pinpad.PaymentFlowManager
import com.android.pinpad.PinpadManager
import com.android.pinpad.UiLock
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.meta.PlatformClock
import java.util.concurrent.TimeUnit
import kotlin.math.min

internal class PinpadManagerWrapperImpl(
    private val bluepadManager: PinpadManager,
    private val context: Context,
    private val areasReader: PinpadTouchAreasReader,
    private val clock: PlatformClock
) : PinpadManagerWrapper {
    // Falls back to a mock when the platform provides no payment flow manager
    private val paymentFlowManager: PaymentFlowManager by lazy {
        // A NoSuchMethodError covers platforms whose PinpadManager lacks this getter, and a null
        // result also falls through to the mock.
        try {
            bluepadManager.paymentFlowManager
        } catch (e: NoSuchMethodError) {
            null
        } ?: PaymentFlowManagerMock()
    }

    /**
     * Passed to PinpadSocketImpl as its listener factory, so each opened socket registers its own
     * receiver on this context.
     */
    internal fun createPinpadOffListener(callback: () -> Unit) =
        PinpadOffListenerImpl(context, callback)

    /**
     * Calls turnOn on each pass, sleeps for the smaller of PINPAD_INTERVAL_MS and the timeout,
     * then checks the status. Because this is a do-while loop, at least one attempt is made even
     * with a zero timeout. For example, a 2 s timeout allows about four or five 500 ms passes
     * before returning false.
     */
    private fun setPinpadReady(timeout: Long, unit: TimeUnit): Boolean {
        val mark = clock.timeSinceBoot
        val timeoutMs = unit.toMillis(timeout)

        do {
            bluepadManager.turnOn()
            Thread.sleep(min(PINPAD_INTERVAL_MS, timeoutMs))

            // Status 1 means the pinpad is on
            if (bluepadManager.status == 1) {
                return true
            }

        } while (clock.timeSinceBoot - mark <= timeoutMs)

        return false
    }

    /**
     * Used when the platform has no payment flow manager. Speech and accessibility calls do
     * nothing, no modes are reported as supported, and amounts are formatted with plain toString.
     */
    inner class PaymentFlowManagerMock : PaymentFlowManager {
        override fun getSupportedAccessibilityModes() = intArrayOf()
        override fun getSupportedAccessibilityTypesForMode(mode: Int) = intArrayOf()
        override fun playInstruction(id: Long, instruction: String?) {}
        override fun stopPlayingInstruction(id: Long) {}
        override fun setLanguage(language: String?) {}
        override fun formatAmountForTts(amount: Long) = amount.toString()
        override fun setLedLightsVisibility(visible: Boolean) {
            bluepadManager.setLedLightsVisibility(visible)
        }

        override fun lockUi(lock: UiLock) {
            bluepadManager.lockUiInTransaction(lock)
        }

        override fun setAccessibilityMode(mode: Int, type: Int) {}
        override fun setNightMode(mode: Int) {}
    }

    /**
     * Locks the power button, gestures and notifications, and adds the touch areas read from
     * manifest metadata, then reapplies the app's default night mode.
     */
    override fun lockUi() {
        val builder = UiLock.Builder()
            .setPowerButtonLocked(true)
            .setGesturesLocked(true)
            .setNotificationsLocked(true)

        areasReader.read().forEach {
            builder.addTouchArea(it.left, it.top, it.right, it.bottom)
        }

        paymentFlowManager.lockUi(builder.build())

        setNightMode(AppCompatDelegate.getDefaultNightMode())
    }

    /**
     * Unlocking applies a UiLock built with no flags and no touch areas.
     */
    override fun unlockUi() = paymentFlowManager.lockUi(UiLock.Builder().build())

    override fun setLedLightsVisible(visible: Boolean) =
        paymentFlowManager.setLedLightsVisibility(visible)

    /**
     * Returns null either when the pinpad does not report on within the timeout or when the
     * manager's openPinpad returns null.
     */
    override fun openPinpad(timeout: Long, unit: TimeUnit): PinpadSocket? =
        if (setPinpadReady(timeout, unit))
            bluepadManager.openPinpad()?.let {
                PinpadSocketImpl(it.inputStream, it.outputStream, ::createPinpadOffListener)
            } else null

    override fun setAccessibilityMode(
        mode: AccessibilityModeType?,
        config: AccessibilityModeConfig
    ) {
        // A null mode is sent as -1. Config codes 1 to 4 match the reverse mapping in
        // availableConfigurationsForAccessibilityMode.
        val modeType = when (mode) {
            AccessibilityModeType.HighContrast -> 1
            AccessibilityModeType.Speech -> 2
            null -> -1
        }
        // Any config that is not one of these HighContrastModeType values is sent as -1.
        val configType = when (config) {
            HighContrastModeType.HighContrastWhiteOnBlack -> 1
            HighContrastModeType.HighContrastBlackOnYellow -> 2
            HighContrastModeType.HighContrastBlackOnWhite -> 3
            HighContrastModeType.HighContrastWhiteOnBlue -> 4
            else -> -1 // Use default type
        }
        paymentFlowManager.setAccessibilityMode(modeType, configType)
    }

    override fun formatNumber(number: Long): String =
        paymentFlowManager.formatAmountForTts(number)

    /**
     * Codes other than 1 and 2 are dropped, so [1, 3, 2] yields HighContrast and Speech.
     */
    override fun availableAccessibilityModes() =
        paymentFlowManager.supportedAccessibilityModes.asSequence().mapNotNull {
            when (it) {
                1 -> AccessibilityModeType.HighContrast
                2 -> AccessibilityModeType.Speech
                else -> null
            }
        }.toList()

    /**
     * Both modes decode through the same table, so the codes returned for Speech are also reported
     * as high contrast types.
     */
    override fun availableConfigurationsForAccessibilityMode(mode: AccessibilityModeType) =
        when (mode) {
            AccessibilityModeType.HighContrast -> paymentFlowManager.getSupportedAccessibilityTypesForMode(
                1
            )

            AccessibilityModeType.Speech -> paymentFlowManager.getSupportedAccessibilityTypesForMode(
                2
            )

            else -> intArrayOf()
        }.asSequence().mapNotNull {
            when (it) {
                1 -> HighContrastModeType.HighContrastWhiteOnBlack
                2 -> HighContrastModeType.HighContrastBlackOnYellow
                3 -> HighContrastModeType.HighContrastBlackOnWhite
                4 -> HighContrastModeType.HighContrastWhiteOnBlue
                else -> null
            }
        }.toList()

    /**
     * A NoSuchMethodError is ignored, so platforms without night mode support keep working. lockUi
     * calls this on every lock.
     */
    override fun setNightMode(mode: Int) {
        try {
            paymentFlowManager.setNightMode(mode)
        } catch (e: NoSuchMethodError) {
        }
    }

    override fun say(id: Long, message: CharSequence) =
        paymentFlowManager.playInstruction(id, message.toString())

    override fun silent(id: Long) =
        paymentFlowManager.stopPlayingInstruction(id)
}
