/*
 * Shows the payment amount, installment choice, reader battery state and a status line while the
 * card is read and the payment is authorised. The enter transition is held back in onCreate and
 * released when onCardPresented or onAuthorizing has filled in the view, so the screen animates in
 * with its content. Both handlers draw the shared details through showAuthorizing and differ only
 * in the status text. The layout also adapts to a high-contrast theme and to an optional guideline
 * position.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.Guideline

import com.zalsavel.android.tipping.ui.utils.isHighContrast
import com.zalsavel.payments.android.models.payment.PaymentViewModel.State
import com.zalsavel.payments.android.payment.CardEntryMode
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.zalsavel.ui.text.CurrencyFormatter

import java.util.Locale
import java.util.concurrent.TimeUnit

internal class AuthorizingFragment : OnReaderPaymentFragment() {

    private lateinit var root: ViewGroup
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var lowBatteryIcon: ImageView
    private lateinit var statusText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_authorizing, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If neither handler releases the transition within one second, the fragment starts it
        // anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        root = view.findViewById(R.id.payment_authorizing_root_view)
        viewAmount = view.findViewById(R.id.payment_authorizing_amount)
        installmentsOptionView = view.findViewById(R.id.payment_authorizing_installment_option)
        lowBatteryIcon = view.findViewById(R.id.payment_authorizing_reader_battery_status)
        statusText = view.findViewById(R.id.payment_authorizing_type_status)

        // High-contrast themes hide the footer group, and all other themes show it.
        val theme = requireContext().theme
        val isHighContrast = isHighContrast(theme)
        val footer = view.findViewById<View>(R.id.payment_footer_group)
        footer.visibility = if (isHighContrast) View.GONE else View.VISIBLE

        // -1 means no guideline position was provided
        getGuideLineStartPercentOrDefault(this, -1f).takeIf { it != -1f }
            ?.let {
                // For example, a value of 0.8f places the bottom outer guideline at 80% of the
                // parent.
                view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom)
                    .setGuidelinePercent(it)
            }
    }

    /**
     * Contactless reads show the card-read text from the reader core resources, and every other
     * entry mode shows the processing text.
     */
    override fun onCardPresented(state: State.CardPresented) {
        showAuthorizing(state.info, state.cardReaderInfo)

        if (state.cardEntryMode == CardEntryMode.Contactless) {
            statusText.setText(com.zalsavel.payments.android.readers.core.R.string.reader_display_card_read)
        } else {
            statusText.setText(R.string.processing_payment)
        }

        // Releases the transition postponed in onCreate once the content is in place.
        startPostponedEnterTransition()
    }

    override fun onAuthorizing(state: State.Authorizing) {
        showAuthorizing(state.info, state.cardReaderInfo)
        statusText.setText(R.string.processing_payment)
        startPostponedEnterTransition()
    }

    /**
     * Shared by both states, so the battery icon, installments and amount are drawn the same way
     * whichever state arrives first.
     */
    private fun showAuthorizing(info: TransactionInfo, cardReaderInfo: SelectedReaderInfo) {
        lowBatteryIcon.setLowBatteryIcon(cardReaderInfo)
        installmentsOptionView.setInstallments(info, ::formatInstallments)

        // A new formatter is built on each call from the transaction currency and the device's
        // current default locale.
        val fmtr = CurrencyFormatter.Builder()
            .currency(info.currency)
            .locale(Locale.getDefault())
            .build()

        viewAmount.setOttoAmount(fmtr.formatAsOttoAmount(info.amount))
    }

    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment {
            return AuthorizingFragment()
        }
    }
}
