/*
 * Lets the user pick one of up to four high-contrast colour schemes for on-reader accessibility
 * mode, or cancel. onViewCreated finds the root and wires the cancel button.
 * onConfigureAccessibilityMode then stores the mode and builds one themed, clickable card per
 * offered scheme in fixed frame slots. Tapping a card sends the stored mode with the chosen scheme
 * as a ConfigureAccessibilityMode view intent.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType.HighContrastBlackOnWhite
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType.HighContrastBlackOnYellow
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType.HighContrastWhiteOnBlack
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType.HighContrastWhiteOnBlue
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

/**
 * Fixes the display order: offered schemes are placed in this order, not in the order of
 * state.configurations.
 */
private val HIGH_CONTRAST_MODES = listOf(
    HighContrastWhiteOnBlack,
    HighContrastBlackOnYellow,
    HighContrastBlackOnWhite,
    HighContrastWhiteOnBlue
)

/**
 * Four frame slots, one for each entry of HIGH_CONTRAST_MODES, so the filtered list can never
 * index past the end.
 */
private val CARD_FRAMES = listOf(R.id.frame_a11y_1, R.id.frame_a11y_2, R.id.frame_a11y_3, R.id.frame_a11y_4)

internal class AccessibilityHighContrastSelectorFragment : OnReaderPaymentFragment() {
    private var mode: AccessibilityModeType? = null
    private lateinit var root: ConstraintLayout

    private fun createHighContrastCard(id: Int, config: AccessibilityModeConfig) {
        val frame = root.findViewById<FrameLayout>(id)
        // Inflating through a ContextThemeWrapper applies the scheme's theme to the card, so each
        // card is drawn in its own colours. The card is not attached here; it is added to its
        // frame below.
        val cardView = LayoutInflater
            .from(ContextThemeWrapper(requireActivity(), config.toTheme()))
            .inflate(R.layout.payment_item_high_contrast_option, root, false)


        cardView.setOnClickListener { onCardSelected(config) }

        frame.addView(cardView)
    }

    private fun onCardSelected(config: AccessibilityModeConfig) {
        // Sends nothing while mode is null. Since mode is set before any card is created, taps on
        // cards always find it.
        mode?.let { viewIntent(PaymentViewModel.ViewIntent.ConfigureAccessibilityMode(it, config)) }
    }

    // Maps each of the four schemes to its theme style; any other config throws
    // IllegalStateException.
    private fun AccessibilityModeConfig.toTheme() = when (this) {
        HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
        HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
        HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
        HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
        else -> {
            error("unknown high contrast mode type")
        }
    }

    override fun onConfigureAccessibilityMode(state: PaymentViewModel.State.ConfigureAccessibilityMode) {
        mode = state.mode
        // Example: if only BlackOnYellow and WhiteOnBlue are offered, they go into the first and
        // second frames, and the third and fourth stay empty.
        HIGH_CONTRAST_MODES
            .filter { state.configurations.contains(it) }
            .forEachIndexed { i, config ->
                createHighContrastCard(CARD_FRAMES[i], config)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.payment_fragment_onreader_accessibility_high_contrast_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_accessibility_mode_animation_root)
        // Cancelling sends CancelAccessibilityMode without a mode or scheme.
        root.findViewById<Button>(R.id.payment_accessibility_cancel_btn)
            .setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.CancelAccessibilityMode) }
    }

    // As in the other fragments, the companion acts as a no-argument factory, here typed to return
    // the base PaymentFragment.
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment {
            return AccessibilityHighContrastSelectorFragment()
        }
    }
}
