/*
 * Shows the on-reader payment screen while a presented card is being read and authorized.
 * onViewCreated binds every view reference, and each state callback then fills in the amount,
 * installments, battery icon and status text from the state's transaction and reader info. The
 * enter transition is postponed in onCreate for up to one second and released once a state
 * callback has rendered content. The high-contrast theme hides both payment-method icon rows and
 * adds a top margin to the amount, while USD transactions show a terms footer and the header
 * icons. The companion Factory creates a new instance each time it is invoked.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline

import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.view.ContrastSpinnerView
import com.torlatro.sdk.feature.tipping.ui.utils.applyTheme
import com.torlatro.sdk.feature.tipping.ui.utils.isHighContrast
import com.torlatro.sdk.feature.tipping.ui.utils.obtainResourceId

import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit

class AuthorizingFragment : OnReaderPaymentFragment() {

    override fun onCardPresented(state: PaymentViewModel.State.CardPresented) {
        showAuthorizing(state.info, state.cardReaderInfo)

        // Contactless reads show the reader's card-read message and every other entry mode shows
        // the generic processing message; onAuthorizing always uses the processing message.
        when (state.cardEntryMode) {
            CardEntryMode.Contactless -> statusText.setText(com.torlatro.sdk.feature.cardreader.readers.core.R.string.reader_display_card_read)
            else -> statusText.setText(R.string.processing_payment)
        }

        // Releases the transition postponed in onCreate now that content is populated; if no state
        // arrives within one second, the postponement times out on its own.
        startPostponedEnterTransition()
        // Only the card-presented path adjusts the terms footer and the icon rows; onAuthorizing
        // leaves them as they are.
        adjustTermsAndPaymentMethods(state.info.currency)
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        showAuthorizing(state.info, state.cardReaderInfo)
        statusText.setText(R.string.processing_payment)

        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the enter animation until the first state renders, for at most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_authorizing, container, false)
    }

    /**
     * Every lateinit field must be assigned here before any state callback runs, or reading it
     * throws UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_authorizing_root_view)
        spinnerView = view.findViewById(R.id.payment_authorizing_animation)
        viewAmount = view.findViewById(R.id.payment_authorizing_amount)
        installmentsOptionView = view.findViewById(R.id.payment_authorizing_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_authorizing_reader_battery_status)
        statusText = view.findViewById(R.id.payment_authorizing_type_status)
        termsFooter = view.findViewById(R.id.payment_terms)
        methodsIconHeader = view.findViewById(R.id.payment_authorizing_methods_header)
        methodsIconFooter = view.findViewById(R.id.payment_authorizing_methods_footer)

        val isHighContrastMode = requireContext().theme.isHighContrast
        // The amount style is applied only when the theme attribute resolves to a resource id;
        // otherwise the amount view keeps its default look.
        requireContext().theme.obtainResourceId(R.attr.payment_total_amount_style)?.let { resId ->
            viewAmount.applyTheme(isHighContrastMode, resId)
        }

        // A later USD card-presented state sets the header icons visible again, even in this mode.
        if (isHighContrastMode) {
            methodsIconHeader.visibility = View.GONE
            methodsIconFooter.visibility = View.GONE
            adjustTotalAmountViewInHighContrastMode()
        }

        // -1 means no custom guideline position was provided
        val outerAreaBottomGuid = getGuideLineStartPercentOrDefault(-1f)
        // A value such as 0.8 moves the bottom guideline of the outer area to 80% of the parent's
        // height.
        if (outerAreaBottomGuid != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(outerAreaBottomGuid)
        }
    }

    private fun adjustTermsAndPaymentMethods(currency: Currency) {
        // For any other currency neither the footer nor the icon rows are touched, so they keep
        // the visibility set by the layout and the theme.
        if ("USD" == currency.currencyCode) {
            termsFooter.visibility = View.VISIBLE
            termsFooter.text = getString(
                R.string.payment_reader_footer_terms,
                getString(R.string.url_privacy_terms_us)
            )
            methodsIconHeader.visibility = View.VISIBLE
            methodsIconFooter.visibility = View.GONE
        }
    }

    private lateinit var root: ViewGroup

    private lateinit var spinnerView: ContrastSpinnerView

    private lateinit var methodsIconHeader: ConstraintLayout

    private lateinit var methodsIconFooter: ConstraintLayout

    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var termsFooter: TextView
    private lateinit var lowBatteryIcon: ImageView

    private lateinit var statusText: TextView

    /**
     * Clones the root's current constraints, changes only the amount view's top margin and applies
     * them back. The layout params read before applyTo are reassigned to the view afterwards.
     */
    private fun adjustTotalAmountViewInHighContrastMode() {
        val horizontalLayoutParams = viewAmount.layoutParams as ConstraintLayout.LayoutParams
        val constraintSet = ConstraintSet()
        // The root view must be a ConstraintLayout, or this cast throws ClassCastException.
        constraintSet.clone(root as ConstraintLayout)

        val topMargin = requireContext().resources.getDimensionPixelSize(R.dimen.grid_3p5x)
        constraintSet.setMargin(viewAmount.id, ConstraintSet.TOP, topMargin)

        constraintSet.applyTo(root as ConstraintLayout);
        viewAmount.layoutParams = horizontalLayoutParams
    }

    private fun showAuthorizing(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        setLowBatteryIcon(lowBatteryIcon, cardReaderInfo)
        setInstallments(installmentsOptionView, info, ::formatInstallments)

        // The amount uses the transaction's currency but the device's default locale, so symbol
        // placement and separators follow the device settings.
        val amountView = CurrencyFormatter.Builder()
            .currency(info.currency)
            .locale(Locale.getDefault())
            .build()
            .formatAsOttoAmount(info.amount)
        viewAmount.setOttoAmount(amountView)
    }

    /**
     * Because the companion is itself a () -> PaymentFragment, Factory can be passed wherever a
     * fragment-creating function is expected.
     */
    companion object Factory : () -> PaymentFragment {

        override operator fun invoke(): PaymentFragment = AuthorizingFragment()
    }
}
