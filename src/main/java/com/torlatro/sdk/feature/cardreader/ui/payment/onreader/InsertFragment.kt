/*
 * Drives the on-reader card-insert payment screen. The layout is inflated and its views are bound
 * once in onViewCreated, where theme attributes pick the insert animation, the amount style and
 * which of the contrast or non-contrast button groups is shown. View-model states reach
 * onPresentCard and onCardPresented, which render the amount, gratuity, installments, battery and
 * status text through showPresentCard and then release the enter transition postponed in onCreate.
 * A change of accessibility mode after the first render swaps this fragment for a fresh instance.
 * The bottom-sheet callbacks turn the user's choices back into view intents.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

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
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.ViewIntent
import com.torlatro.sdk.feature.cardreader.payment.AccessibilityMode
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.RepeatableAnimatedVectorDrawable
import com.torlatro.sdk.feature.cardreader.ui.util.TouchDelegateComposite
import com.torlatro.sdk.feature.cardreader.ui.util.accessibleTouchDelegate
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet
import com.torlatro.sdk.feature.tipping.ui.AccessibilityBottomSheet.AccessibilityBottomSheetListener
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import com.torlatro.sdk.feature.cardreader.ui.R

class InsertFragment : OnReaderPaymentFragment(), AccessibilityBottomSheetListener {

    /**
     * A companion that is itself a () -> PaymentFragment, so it can be passed wherever a factory
     * function is expected; each call builds a new InsertFragment.
     */
    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = InsertFragment()
    }

    /**
     * Holds the mode from the last PresentCard state and stays null until the first one, so the
     * first state never triggers a replace.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var gratuitySubtotal: TextView
    private lateinit var gratuityTip: TextView
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView
    private lateinit var animationView: ImageView
    private lateinit var termsFooter: TextView
    private lateinit var methodsIconHeader: ConstraintLayout
    private lateinit var methodsIconFooter: ConstraintLayout
    private lateinit var footerBarrier: Barrier

    private lateinit var cancelButton: View
    private lateinit var accessibilityButton: View

    /**
     * Stays null when the theme does not define the insert-card attribute, and then nothing is
     * started or stopped.
     */
    private var insertAnimation: Animatable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The transition waits until a PresentCard or CardPresented state calls
        // startPostponedEnterTransition, or for at most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.payment_fragment_onreader_insert, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_insert_root_view)
        viewAmount = view.findViewById(R.id.payment_insert_amount)
        gratuitySubtotal = view.findViewById(R.id.payment_insert_gratuity_subtotal)
        gratuityTip = view.findViewById(R.id.payment_insert_gratuity_tip)
        installmentsOptionView = view.findViewById(R.id.payment_insert_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_insert_reader_battery_status)
        statusText = view.findViewById(R.id.payment_insert_type_status)
        animationView = view.findViewById(R.id.payment_insert_animation)
        cancelButton = view.findViewById(R.id.payment_insert_back_button)
        accessibilityButton = view.findViewById(R.id.payment_insert_accab_btn)
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_insert_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_insert_methods_footer)
        footerBarrier = view.findViewById(R.id.payment_insert_footer_barrier)

        // The drawable comes from a theme attribute, so each theme can supply its own animation. A
        // null resource id skips the animation.
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_insert_card)
            ?.let { insertAnimation = RepeatableAnimatedVectorDrawable(animationView, it) }
        insertAnimation?.start()

        // This one flag decides the amount styling and which of the two button groups is visible.
        val isContrastScheme = requireContext().theme.isHighContrast
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)
            ?.let { viewAmount.applyTheme(isContrastScheme, it) }

        // The regular back button and the contrast back button both trigger the activity's back
        // handling.
        cancelButton.setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_back_button_contrast).setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_contrast_group).visibility =
            if (isContrastScheme) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.payment_insert_non_contrast_group).visibility =
            if (isContrastScheme) View.GONE else View.VISIBLE

        // The sheet is not opened here. It is shown later from onSelectAccessibilityMode.
        accessibilityButton.setOnClickListener { viewIntent(ViewIntent.ShowAvailableAccessibilityModes) }

        // Enlarge the touch areas of the buttons once the layout has been measured
        root.post {
            val delegate = cancelButton.accessibleTouchDelegate()
            val accessibilityBtnDelegate = accessibilityButton.accessibleTouchDelegate()
            // A view holds only one touchDelegate, so the composite lets the root forward touches
            // to both enlarged areas.
            root.touchDelegate = TouchDelegateComposite(
                root,
                *arrayOf(
                    delegate,
                    accessibilityBtnDelegate,
                ),
            )
        }

        // -1 is a sentinel for "no value". In that case the guideline keeps the percent set in the
        // layout.
        val guideLineStartPercent = getGuideLineStartPercentOrDefault(-1f)
        if (guideLineStartPercent != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(guideLineStartPercent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the repeating animation together with the view. A recreated view starts a new one
        // in onViewCreated.
        insertAnimation?.stop()
    }

    override fun onCardPresented(state: State.CardPresented) {
        showPresentCard(state.info, state.cardReaderInfo)
        // The screen is rendered at this point, so the postponed enter transition can run.
        startPostponedEnterTransition()
    }

    // With a tip, the buttons are anchored above the footer instead of to the top
    private fun adjustButtons(root: View, button: View, accessibilityButton: View, barrier: Barrier, info: TransactionInfo) {
        val gratuity = info.gratuity
        // Only a GratuityInfo.Value with an amount above zero moves the buttons. For example, an
        // amount of 0 leaves the XML constraints untouched.
        if (gratuity is GratuityInfo.Value && gratuity.amount > 0L) {
            val constraintSet = ConstraintSet()
            // The cast requires the root view to be a ConstraintLayout; any other type throws
            // here.
            val layout = root as ConstraintLayout
            constraintSet.clone(layout)
            // The top constraints are cleared first, because with both top and bottom set the
            // buttons would sit between the two anchors instead of resting just above the barrier.
            constraintSet.clear(button.id, ConstraintSet.TOP)
            constraintSet.clear(accessibilityButton.id, ConstraintSet.TOP)
            // The gap is grid_3x converted to whole pixels.
            val gap = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3x)
            constraintSet.connect(button.id, ConstraintSet.BOTTOM, barrier.id, ConstraintSet.TOP, gap)
            constraintSet.connect(accessibilityButton.id, ConstraintSet.BOTTOM, barrier.id, ConstraintSet.TOP, gap)
            constraintSet.applyTo(layout)
        }
    }

    private fun adjustTermsAndPaymentMethods(currency: Currency, isHighContrast: Boolean) {
        // Only USD shows the terms footer with the US privacy link and puts the method icons in
        // the header. Other currencies show the icons in the footer, and high contrast hides both
        // icon rows.
        if (currency.currencyCode == "USD") {
            termsFooter.visibility = View.VISIBLE
            val showPrivacyUrlUS =
                getString(R.string.payment_reader_footer_terms, getString(R.string.url_privacy_terms_us))
            termsFooter.text = showPrivacyUrlUS
            methodsIconHeader.visibility = if (isHighContrast) View.GONE else View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        } else {
            methodsIconHeader.visibility = View.GONE
            methodsIconFooter.visibility = if (isHighContrast) View.GONE else View.VISIBLE
        }
    }

    private fun showPresentCard(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        // Only PresentChip and ScaChallenge render anything. Any other entry status leaves the
        // screen as it is.
        when (info.cardEntryStatus) {
            CardEntryStatus.PresentChip,
            CardEntryStatus.ScaChallenge,
            -> {
                setLowBatteryIcon(lowBatteryIcon, cardReaderInfo)
                setGratuity(gratuitySubtotal, gratuityTip, info)
                setInstallments(installmentsOptionView, info, ::formatInstallments)
                setCardRequestMessage(statusText, cardReaderInfo, info)

                adjustButtons(root, cancelButton, accessibilityButton, footerBarrier, info)

                // The amount uses the transaction currency but the device's default locale for
                // separators and symbol placement.
                viewAmount.ottoAmount = CurrencyFormatter.Builder()
                    .currency(info.currency)
                    .locale(Locale.getDefault())
                    .build()
                    .formatAsOttoAmount(info.amount)
            }
            else -> Unit
        }
    }

    override fun onPresentCard(state: State.PresentCard) {
        val accessibilityMode = state.info.accessibilityMode

        val isHighContrast = state.info.accessibilityMode.isHighContrast()
        // The mode changed after a first render, so a new instance replaces this one in the same
        // container and builds its views again. commitNowAllowingStateLoss runs the transaction at
        // once and does not throw if state has already been saved.
        if (currentAccessibilityMode != null && accessibilityMode != currentAccessibilityMode) {
            parentFragmentManager
                .beginTransaction()
                .replace(id, InsertFragment())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // The button appears only when accessibility is supported and the mode is not high
            // contrast. For example, support together with high contrast hides it.
            accessibilityButton.visibility = if (state.hasAccessibilitySupport && !isHighContrast) View.VISIBLE else View.GONE
            startPostponedEnterTransition()
        }

        // Recorded in both branches, so a repeated state with the same mode just renders again.
        currentAccessibilityMode = accessibilityMode
        // This runs even after a replace and uses this instance's footer and icon views.
        adjustTermsAndPaymentMethods(state.info.currency, isHighContrast)
    }

    override fun onSelectAccessibilityMode(state: State.SelectAccessibilityMode) {
        // This fragment is the sheet's listener, so a selection or a dismissal comes back through
        // the two callbacks below.
        val sheet = AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)
        sheet.setListener(this)
        sheet.show(parentFragmentManager, AccessibilityBottomSheet.TAG)
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        // The chosen mode goes to the view model. A resulting PresentCard with a different mode
        // then leads to a replace in onPresentCard.
        viewIntent(ViewIntent.SelectAccessibilityMode(mode))
    }

    override fun onDismiss() {
        // Dismissing the sheet tells the view model that the mode list is no longer shown.
        viewIntent(ViewIntent.HideAvailableAccessibilityModes)
    }
}
