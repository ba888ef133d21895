/*
 * Shows the on-reader "present card" payment screen and turns payment view-model states into view
 * updates. onCreate holds the enter transition for up to one second. onViewCreated binds the views
 * and starts the pulse animation. onPresentCard fills in the amount, gratuity, installments and
 * status, then starts the held transition. A change in accessibility mode replaces this fragment
 * with a new instance. User actions and bottom-sheet callbacks are not handled here; they go back
 * to the view model as ViewIntents.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateComposite
import com.torlatro.sdk.feature.cardreader.ui.util.accessibleTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainColor
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class PresentCardFragment : OnReaderPaymentFragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {

    /**
     * The companion is itself a () -> PaymentFragment, so the companion object can be passed where
     * a fragment factory is expected. onPresentCard calls it to build the replacement instance.
     */
    companion object Factory : (() -> PaymentFragment) {
        override fun invoke(): PaymentFragment {
            return PresentCardFragment()
        }
    }

    private lateinit var animationView: ImageView
    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View
    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier

    /**
     * Set in onViewCreated and stopped in both onDestroyView and onDestroy. It is nullable because
     * no animation exists before the view is created.
     */
    private var pulseAnimation: Animatable? = null
    /**
     * Accessibility mode of the last PresentCard state handled here. It stays null until the first
     * state arrives, so the first state always renders in place instead of recreating the
     * fragment.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits until onPresentCard calls startPostponedEnterTransition after
        // binding the first state, or until one second passes, whichever comes first.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_present_card, container, false)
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
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_pulse_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_pulse_methods_footer)
        footerBarrier = view.findViewById(R.id.payment_pulse_footer_barrier)

        pulseAnimation = RepeatableAnimatedVectorDrawable(
            animationView,
            R.drawable.payment_onreader_contactless_pulse_animation
        )

        // If the fragment has no context, the tint is skipped. Otherwise the pulse is tinted with
        // the theme's contrast_drawable_tint using SRC_ATOP.
        context?.theme?.let { theme ->
            val color = theme.obtainColor(R.attr.contrast_drawable_tint, 0)
            animationView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        pulseAnimation?.start()

        val isHighContrastOn = requireContext().theme.isHighContrast
        // The amount component is themed only when the theme resolves payment_total_amount_style
        // to a non-null id.
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)?.let {
            viewAmount.applyTheme(isHighContrastOn, it)
        }

        cancelButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }

        // The high-contrast layout has its own back button, and it sends the same Cancel intent as
        // the regular one.
        view.findViewById<View>(R.id.payment_pulse_back_button_contrast).setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.Cancel)
        }

        accessibilityButton.setOnClickListener {
            viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes)
        }

        // Posted to the root's queue so it runs after the current layout pass, when the cancel and
        // accessibility buttons have bounds. Both delegates are combined because a view holds a
        // single touchDelegate.
        root.post {
            root.touchDelegate = TouchDelegateComposite(
                root,
                cancelButton.accessibleTouchDelegate(),
                accessibilityButton.accessibleTouchDelegate()
            )
        }

        // Exactly one of the two groups is visible, chosen by the theme's high-contrast flag read
        // above.
        view.findViewById<View>(R.id.payment_pulse_contrast_group).isVisible = isHighContrastOn
        view.findViewById<View>(R.id.payment_pulse_non_contrast_group).isVisible =
            !isHighContrastOn

        // -1 means no guideline percent is set
        val guidelineValue = getGuideLineStartPercentOrDefault(-1f)
        if (guidelineValue != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                .setGuidelinePercent(guidelineValue)
        }
    }

    override fun onDestroyView() {
        pulseAnimation?.stop()
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animation is stopped when the view is destroyed and again in onDestroy.
        pulseAnimation?.stop()
    }

    override fun onDialogSelectAccessibilityMode(accessibilityMode: AccessibilityModeType) {
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(accessibilityMode))
    }

    override fun onDismiss() {
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }

    /**
     * Runs only when a tip is shown. It clears the top constraints of both buttons and anchors
     * their bottoms to the top of the footer barrier instead. For example, GratuityInfo.Value with
     * amount 0, or any other gratuity type, leaves the layout as inflated.
     */
    private fun adjustButtons(
        root: View,
        cancelButton: View,
        accessibilityButton: View,
        footerBarrier: Barrier,
        info: TransactionInfo
    ) {
        val isTipShown = info.gratuity.let { it is GratuityInfo.Value && it.amount > 0 }
        if (isTipShown) {
            with(ConstraintSet()) {
                clone(root as ConstraintLayout)
                clear(cancelButton.id, ConstraintSet.TOP)
                clear(accessibilityButton.id, ConstraintSet.TOP)

                // The margin above the barrier is the grid_3x dimension converted to pixels.
                val resourceId = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
                connect(cancelButton.id, ConstraintSet.BOTTOM, footerBarrier.id, ConstraintSet.TOP, resourceId)
                connect(
                    accessibilityButton.id,
                    ConstraintSet.BOTTOM,
                    footerBarrier.id,
                    ConstraintSet.TOP,
                    resourceId
                )
                // applyTo writes the cloned and edited constraints back onto the same root
                // ConstraintLayout.
                applyTo(root)
            }
        }
    }

    /**
     * A USD currency code shows the terms footer with the privacy URL and moves the method icons
     * to the header. Any other currency puts the icons in the footer and leaves termsFooter as it
     * was. High contrast hides whichever icon row would otherwise show.
     */
    private fun adjustTermsAndPaymentMethods(currency: Currency, isHighContrastOn: Boolean) {
        val isUSA = currency.currencyCode == "USD"
        if (isUSA) {
            termsFooter.isVisible = true
            termsFooter.text = getString(
                R.string.payment_reader_footer_terms,
                getString(R.string.url_privacy_terms_us)
            )
            methodsIconHeader.isVisible = !isHighContrastOn
            methodsIconFooter.isVisible = false
        } else {
            methodsIconHeader.isVisible = false
            methodsIconFooter.isVisible = !isHighContrastOn
        }
    }

    private fun showPresentCard(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        // In the ScaChallenge and PresentChip statuses nothing on this screen is updated, so the
        // views keep their previous content.
        when (info.cardEntryStatus) {
            CardEntryStatus.ScaChallenge, CardEntryStatus.PresentChip -> return
            else -> {
                setLowBatteryIcon(lowBatteryIcon, cardReaderInfo)
                setGratuity(gratuitySubtotal, gratuityTip, info)
                setInstallments(installmentsOptionView, info, ::formatInstallments)
                setCardRequestMessage(statusText, cardReaderInfo, info)
                adjustButtons(root, cancelButton, accessibilityButton, footerBarrier, info)

                // The amount is formatted with the transaction currency and the device's default
                // locale.
                viewAmount.setOttoAmount(
                    CurrencyFormatter.Builder()
                        .currency(info.currency)
                        .locale(Locale.getDefault())
                        .build()
                        .formatAsOttoAmount(info.amount)
                )
            }
        }
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        val newAccessibilityMode = state.info.accessibilityMode
        val isHighContrastOn = state.info.accessibilityMode.isHighContrast()

        // The fragment is rebuilt only when a mode was already recorded and the new one differs.
        // For example, a first state with mode A renders in place; a later state with mode B
        // triggers replacement.
        if (currentAccessibilityMode != null && newAccessibilityMode != currentAccessibilityMode) {
            // recreate fragment to apply the new accessibility mode
            parentFragmentManager.beginTransaction()
                .replace(id, Factory.invoke())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // The accessibility button is shown only when the state reports support and high
            // contrast is off.
            accessibilityButton.isVisible = state.hasAccessibilitySupport && !isHighContrastOn
            startPostponedEnterTransition()
        }

        // These two steps run on both branches. After a replacement they still update this
        // instance's views and recorded mode.
        currentAccessibilityMode = newAccessibilityMode
        adjustTermsAndPaymentMethods(state.info.currency, isHighContrastOn)
    }

    /**
     * Opens the bottom sheet with this fragment as its listener. The sheet reports back through
     * onDialogSelectAccessibilityMode and onDismiss.
     */
    override fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {
        with(AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)) {
            setListener(this@PresentCardFragment)
            show(parentFragmentManager, AccessibilityBottomSheet.TAG)
        }
    }
}
