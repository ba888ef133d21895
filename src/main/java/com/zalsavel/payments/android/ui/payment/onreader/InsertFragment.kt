/*
 * Shows the insert-card screen: amount, tip breakdown, installments, low-battery icon, status text
 * and a looping insert animation, in either a high-contrast or a normal view group chosen from the
 * theme. Accessibility mode choice runs as a loop through the view model: the button sends
 * ShowAvailableAccessibilityModes, a SelectAccessibilityMode state opens a bottom sheet with this
 * fragment as listener, and the sheet's selection or dismissal goes back as view intents. When a
 * PresentCard state carries a different accessibility mode from the previous one, the fragment
 * replaces itself with a fresh instance instead of updating in place. The enter transition waits
 * for the first card state to render, or one second at most.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import androidx.core.view.isVisible
import com.zalsavel.android.tipping.ui.AccessibilityBottomSheet
import com.zalsavel.android.tipping.ui.utils.applyTheme
import com.zalsavel.android.tipping.ui.utils.isHighContrast
import com.zalsavel.payments.android.models.payment.PaymentViewModel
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
import com.zalsavel.payments.android.ui.util.obtainResourceId
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit

class InsertFragment : OnReaderPaymentFragment(), AccessibilityBottomSheet.AccessibilityBottomSheetListener {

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
    private var insertAnimation: Animatable? = null

    /**
     * Mode seen in the last PresentCard state; it stays null until the first one, which lets that
     * first state render in place rather than trigger a replacement.
     */
    private var currentAccessibilityMode: AccessibilityMode? = null

    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment = InsertFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_insert, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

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

        // The animation exists only when the theme resolves the insert-card drawable; otherwise
        // insertAnimation stays null and start and stop are skipped.
        requireContext().theme.obtainResourceId(R.attr.contrast_drawable_insert_card)?.let { id ->
            insertAnimation = RepeatableAnimatedVectorDrawable(animationView, id)
        }
        insertAnimation?.start()

        // Read once; it sets the amount styling and decides which of the two view groups, each
        // with its own back button, is visible.
        val isHighContrast = requireContext().theme.isHighContrast
        viewAmount.applyTheme(requireContext().theme, isHighContrast)

        cancelButton.setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_back_button_contrast)
            .setOnClickListener { activity?.onBackPressed() }
        view.findViewById<View>(R.id.payment_insert_contrast_group).isVisible = isHighContrast
        view.findViewById<View>(R.id.payment_insert_non_contrast_group).isVisible = !isHighContrast
        accessibilityButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes) }

        // Posted so it runs after the view is attached and laid out; both delegates go into one
        // composite because a view holds a single touchDelegate.
        root.post {
            root.touchDelegate = TouchDelegateComposite(
                root,
                cancelButton.accessibleTouchDelegate(),
                accessibilityButton.accessibleTouchDelegate()
            )
        }
        val guideLineStartPercent = getGuideLineStartPercentOrDefault(-1f)
        if (guideLineStartPercent != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(guideLineStartPercent)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the looping animation once its view is gone.
        insertAnimation?.stop()
    }

    override fun onSelectAccessibilityMode(state: PaymentViewModel.State.SelectAccessibilityMode) {
        // With this fragment as listener, the sheet's choice and dismissal come back through the
        // two callbacks below and are forwarded as view intents.
        with(AccessibilityBottomSheet.newInstance(state.supportedAccessibilityModes)) {
            listener = this@InsertFragment
            show(parentFragmentManager, AccessibilityBottomSheet.TAG)
        }
    }

    override fun onDialogSelectAccessibilityMode(mode: AccessibilityModeType) {
        viewIntent(PaymentViewModel.ViewIntent.SelectAccessibilityMode(mode))
    }

    /**
     * Dismissing the sheet asks the view model to hide the modes, which closes the loop the
     * accessibility button opened.
     */
    override fun onDismiss() {
        viewIntent(PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes)
    }

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        // Unlike onPresentCard, this path neither updates the accessibility button nor records the
        // mode.
        showPresentCard(state.info, state.cardReaderInfo)
        startPostponedEnterTransition()
    }

    override fun onPresentCard(state: PaymentViewModel.State.PresentCard) {
        val newAccessibilityMode = state.info.accessibilityMode
        // Example: a first state with mode A only renders and records A; a later state with mode B
        // replaces this fragment in its container with a new InsertFragment, which builds its view
        // from scratch. The commit runs at once, even after state is saved.
        if (currentAccessibilityMode != null && newAccessibilityMode != currentAccessibilityMode) {
            parentFragmentManager
                .beginTransaction()
                .replace(id, InsertFragment())
                .commitNowAllowingStateLoss()
        } else {
            showPresentCard(state.info, state.cardReaderInfo)
            // Hidden when the mode is high contrast or the reader lacks accessibility support; a
            // high-contrast mode hides it whatever the support flag says.
            val isAccessibilityButtonGone = state.info.accessibilityMode.isHighContrast || !state.hasAccessibilitySupport
            accessibilityButton.isVisible = !isAccessibilityButtonGone
            startPostponedEnterTransition()
        }
        currentAccessibilityMode = newAccessibilityMode
    }

    private fun showPresentCard(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        // Only the chip-present and SCA-challenge statuses refresh the details; any other status
        // leaves the previous content on screen.
        if (info.cardEntryStatus == CardEntryStatus.PresentChip || info.cardEntryStatus == CardEntryStatus.ScaChallenge) {
            lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)

            gratuitySubtotal.setGratuity(gratuityTip, info)

            installmentsOptionView.setInstallments(info, ::formatInstallments)

            statusText.setCardRequestMessage(cardReaderInfo, info)

            // A formatter is built on each call from the transaction's currency and the device's
            // default locale.
            val formatter = CurrencyFormatter.Builder()
                .currency(info.currency)
                .locale(Locale.getDefault())
                .build()
            viewAmount.setOttoAmount(formatter.formatAsOttoAmount(info.amount))
        }
    }
}
