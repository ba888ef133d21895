/*
 * Lets the user choose one of up to four high-contrast colour schemes, each shown as a card drawn
 * in its own theme. Once the view exists, onConfigureAccessibilityMode stores the accessibility
 * mode and fills the card frames with the schemes offered in the state. Tapping a card sends
 * ConfigureAccessibilityMode with that stored mode and the chosen scheme, and the cancel button
 * sends CancelAccessibilityMode.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent
import com.zalsavel.payments.android.readers.core.AccessibilityModeConfig
import com.zalsavel.payments.android.readers.core.AccessibilityModeType
import com.zalsavel.payments.android.readers.core.HighContrastModeType
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment

/**
 * This order fixes the card order on screen, whatever order the state lists its configurations in.
 */
private val HIGH_CONTRAST_MODES = listOf(
    HighContrastModeType.HighContrastWhiteOnBlack,
    HighContrastModeType.HighContrastBlackOnYellow,
    HighContrastModeType.HighContrastBlackOnWhite,
    HighContrastModeType.HighContrastWhiteOnBlue
)

/**
 * Frames are paired by index with the filtered modes, for example if only BlackOnYellow and
 * WhiteOnBlue are offered, they fill frame_a11y_1 and frame_a11y_2 and the last two frames stay
 * empty.
 */
private val CARD_FRAMES = listOf(
    R.id.frame_a11y_1,
    R.id.frame_a11y_2,
    R.id.frame_a11y_3,
    R.id.frame_a11y_4
)

internal class AccessibilityHighContrastSelectorFragment : OnReaderPaymentFragment() {

    // Stays null until onConfigureAccessibilityMode runs, and while it is null a card tap sends
    // nothing.
    private var mode: AccessibilityModeType? = null
    private lateinit var root: ConstraintLayout

    // Uses root, so it must run after onViewCreated has set it.
    override fun onConfigureAccessibilityMode(state: State.ConfigureAccessibilityMode) {
        mode = state.mode
        HIGH_CONTRAST_MODES
            .filter { state.configurations.contains(it) }
            .forEachIndexed { index, config -> createHighContrastCard(CARD_FRAMES[index], config) }
    }

    private fun createHighContrastCard(frame: Int, mode: AccessibilityModeConfig) {
        val frameLayout = root.findViewById<FrameLayout>(frame)
        // Inflating through a themed wrapper makes each card preview take on its own contrast
        // colours.
        val inflater = LayoutInflater.from(
            ContextThemeWrapper(
                requireActivity(),
                mode.toTheme()
            )
        )
        // The root is passed only to resolve layout parameters, and the card is then added to its
        // frame.
        val view = inflater.inflate(R.layout.payment_item_high_contrast_option, root, false)
        view.setOnClickListener {
            onCardSelected(mode)
        }
        frameLayout.addView(view)
    }

    private fun onCardSelected(mode: AccessibilityModeConfig) {
        this.mode?.run {
            viewIntent(ViewIntent.ConfigureAccessibilityMode(this, mode))
        }
    }

    // Only the four listed types reach this from onConfigureAccessibilityMode, because the filter
    // there runs over HIGH_CONTRAST_MODES; any other config throws IllegalStateException.
    private fun AccessibilityModeConfig.toTheme(): Int {
        return when (this) {
            HighContrastModeType.HighContrastWhiteOnBlack -> R.style.Theme_Contrast_1
            HighContrastModeType.HighContrastBlackOnYellow -> R.style.Theme_Contrast_2
            HighContrastModeType.HighContrastBlackOnWhite -> R.style.Theme_Contrast_3
            HighContrastModeType.HighContrastWhiteOnBlue -> R.style.Theme_Contrast_4
            else -> error("unknown high contrast mode type")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.payment_fragment_onreader_accessibility_high_contrast_selector,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_accessibility_mode_animation_root)

        root.findViewById<Button>(R.id.payment_accessibility_cancel_btn)
            .setOnClickListener { viewIntent(ViewIntent.CancelAccessibilityMode) }
    }

    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment {
            return AccessibilityHighContrastSelectorFragment()
        }
    }
}
