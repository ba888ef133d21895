/*
 * Shows the on-reader "present card" screen: the amount, gratuity, installments, reader battery
 * and status text, under a looping contactless pulse animation. onViewCreated binds the views,
 * starts the pulse, sends the cancel and accessibility taps to the view model as view intents, and
 * picks the high-contrast or normal layout group from the theme. State callbacks then fill the
 * screen. If a later PresentCard state carries a different accessibility mode, the fragment swaps
 * itself for a fresh instance instead of updating in place. The accessibility bottom sheet reports
 * dismissal and mode choice back through the listener methods, which also become view intents.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.zalsavel.android.tipping.ui.AccessibilityBottomSheet
import com.zalsavel.android.tipping.ui.utils.isHighContrast
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.models.payment.PaymentViewModel.ViewIntent
import com.zalsavel.payments.android.payment.AccessibilityMode
import com.zalsavel.payments.android.payment.CardEntryStatus
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.core.AccessibilityModeType
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.util.RepeatableAnimatedVectorDrawable
import com.zalsavel.payments.android.ui.util.TouchDelegateComposite
import com.zalsavel.payments.android.ui.util.accessibleTouchDelegate
import com.zalsavel.payments.android.ui.util.obtainColor
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

internal class PresentCardFragment : OnReaderPaymentFragment(),
    AccessibilityBottomSheet.AccessibilityBottomSheetListener {

    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment =
            PresentCardFragment()
    }

    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var animationView: ImageView
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View
    private var pulseAnimation: Animatable? = null
    /**
     * Stays null until the first onPresentCard, so the first state can never count as a mode
     * change.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until onPresentCard has filled the views, or for one second
        // at most if no such state arrives.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_present_card, container, false)
    }

    override fun onDestroyView() {
        // Stopped before super so the animation ends while its ImageView is still part of the
        // hierarchy.
        pulseAnimation?.stop()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The pulse is stopped in onDestroyView as well as here, so it does not outlive its view.
        pulseAnimation?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view.findViewById(R.id.payment_pulse_root_view)
        viewAmount = view.findViewById(R.id.payment_pulse_amount)
        gratuitySubtotal = view.findViewById(R.id.payment_pulse_gratuity_subtotal)
        gratuityTip = view.findViewById(R.id.payment_pulse_gratuity_tip)
        installmentsOptionView = view.findViewById(R.id.payment_pulse_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_pulse_reader_battery_status)
        statusText = view.findViewById(R.id.payment_pulse_type_status)
        animationView = view.findViewById(R.id.payment_pulse_animation)
        cancelButton = view.findViewById(R.id.payment_pulse_back_button)
        accessibilityButton = view.findViewById(R.id.payment_pulse_accab_btn)

        pulseAnimation =
            RepeatableAnimatedVectorDrawable(
                animationView,
                R.drawable.payment_onreader_contactless_pulse_animation
            ).apply {
                // The tint is applied before start(); with no context there is no tint, and a
                // missing theme attribute yields colour 0.
                this@PresentCardFragment.context?.theme?.let { theme ->
                    animationView.setColorFilter(
                        theme.obtainColor(
                            attr = R.attr.contrast_drawable_tint,
                            defaultValue = 0
                        ),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }.apply { start() }

        // This theme flag decides which of the two layout groups is visible further down.
        val highContrast = requireContext().theme.isHighContrast()

        cancelButton.setOnClickListener { viewIntent(ViewIntent.Cancel) }
        // The high-contrast group has its own back button, and it sends the same Cancel intent.
        view.findViewById<View>(R.id.payment_pulse_back_button_contrast)
            .setOnClickListener { viewIntent(ViewIntent.Cancel) }
        accessibilityButton.setOnClickListener { viewIntent(ViewIntent.ShowAvailableAccessibilityModes) }

        // Posted to the root so the touch delegates are built after this setup has run, when the
        // buttons' bounds are available to enlarge their tap areas.
        root.post {
            root.touchDelegate = TouchDelegateComposite(
                root,
                cancelButton.accessibleTouchDelegate(),
                accessibilityButton.accessibleTouchDelegate()
            )
        }
        view.findViewById<View>(R.id.payment_pulse_contrast_group).isGone = !highContrast
        view.findViewById<View>(R.id.payment_pulse_non_contrast_group).isGone = highContrast
        // -1f marks "no value" here: only a real percentage, say 0.7f, moves the bottom guideline,
        // in that case to 70% of the height.
        getGuideLineStartPercentOrDefault(-1f)
            .takeIf { it != -1f }
            ?.also {
                view.findViewById<Guideline>(
                    R.id.guide_line_outer_area_bottom
                ).setGuidelinePercent(it)
            }
    }

    override fun onPresentCard(state: State.PresentCard) {
        val newAccessibilityMode = state.info.accessibilityMode
        // Example: the first state arrives with mode A, so the else branch runs; a later state
        // with mode B replaces this fragment in the same container. commitNowAllowingStateLoss
        // runs the swap at once, even after state has been saved. The mode is still recorded below
        // in both cases.
        if (currentAccessibilityMode != null && newAccessibilityMode != currentAccessibilityMode) {
            parentFragmentManager.beginTransaction()
                .replace(id, invoke())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            val highContrast = isHighContrast(state.info.accessibilityMode)
            // The button shows only when the state reports accessibility support and the mode is
            // not high contrast.
            accessibilityButton.isVisible = state.hasAccessibilitySupport && !highContrast
            startPostponedEnterTransition()
        }
        currentAccessibilityMode = newAccessibilityMode
    }

    override fun onSelectAccessibilityMode(state: State.SelectAccessibilityMode) {
        // The sheet calls back into this fragment, and onDismiss and
        // onDialogSelectAccessibilityMode pass those calls on to the view model.
        AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
            .also { it.setListener(this) }
            .show(parentFragmentManager, AccessibilityBottomSheet.TAG)
    }

    override fun onDismiss() {
        viewIntent(ViewIntent.HideAvailableAccessibilityModes)
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewIntent(ViewIntent.SelectAccessibilityMode(mode))
    }

    private fun showPresentCard(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        // During an SCA challenge or a chip prompt the screen is left exactly as it was last
        // shown.
        if (info.cardEntryStatus == CardEntryStatus.ScaChallenge || info.cardEntryStatus == CardEntryStatus.PresentChip) {
            return
        }
        lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)

        gratuitySubtotal.setGratuity(gratuityTip, info)

        installmentsOptionView.setInstallments(info, this::formatInstallments)

        statusText.setCardRequestMessage(cardReaderInfo, info)

        // A new formatter is built on each call, using the state's currency and the device's
        // current default locale.
        viewAmount.setOttoAmount(
            CurrencyFormatter.Builder()
                .currency(info.currency)
                .locale(Locale.getDefault())
                .build()
                .formatAsOttoAmount(info.amount)
        )
    }
}
