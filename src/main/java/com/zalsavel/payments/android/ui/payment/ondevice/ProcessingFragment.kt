/*
 * Shows the on-device payment processing screen: a card reader image, the formatted amount, an
 * optional installments line and a spinning progress indicator. The views are bound in
 * onViewCreated. onAuthorizing then fills them from the authorizing state, starts the spinner and
 * releases the enter transition postponed in onCreate. onAuthorizing relies on the lateinit views,
 * so it must run after onViewCreated.
 */
package com.zalsavel.payments.android.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.zalsavel.android.commons.accessibility.disableAccessibilityForNestedViews
import com.zalsavel.payments.android.models.payment.PaymentViewModel
import com.zalsavel.payments.android.readers.core.resources.toReaderResources
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import com.zalsavel.payments.android.ui.util.formatCurrencyAsOttoAmount
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import java.util.concurrent.TimeUnit

class ProcessingFragment : PaymentFragment() {

    private lateinit var installmentsOptionView: TextView
    private lateinit var progressDrawable: CircularProgressDrawable
    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until onAuthorizing has filled the views, or for at most one
        // second if that state does not arrive.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.payment_fragment_processing, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readerImage = view.findViewById(R.id.payment_processing_reader_image)
        viewAmount = view.findViewById(R.id.payment_processing_amount)
        viewAmount.disableAccessibilityForNestedViews()
        installmentsOptionView = view.findViewById(R.id.payment_processing_installment_option)

        // The drawable is created idle here and only animates once onAuthorizing calls start.
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(R.dimen.card_reading_progress_stroke)
            setColorSchemeColors(
                ResourcesCompat.getColor(resources, R.color.actionPrimaryBackgroundDefault, null)
            )
        }

        view.findViewById<ImageView>(R.id.payment_processing_progress).run {
            setImageDrawable(progressDrawable)
        }
    }

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        readerImage.setImageResource(state.cardReaderInfo.model.toReaderResources(state.cardReaderInfo.color).image)

        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))

        progressDrawable.start()
        // A null result from formatInstallments hides the row with GONE, so it takes no layout
        // space. Any other result is shown as the row's text.
        state.info.formatInstallments()?.run {
            installmentsOptionView.text = this
            installmentsOptionView.visibility = View.VISIBLE
        } ?: run {
            installmentsOptionView.visibility = View.GONE
        }

        startPostponedEnterTransition()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The animation is stopped both here and in onDetaching, so it does not keep running after
        // either the view is torn down or the fragment detaches.
        progressDrawable.stop()
    }

    override fun onDetaching() {
        super.onDetaching()
        progressDrawable.stop()
    }

    override fun currentReaderBackground(): Int {
        return 5
    }

    /**
     * The companion is itself a no-argument function type, so ProcessingFragment can be passed
     * wherever a () -> ProcessingFragment factory is expected, and each call creates a new
     * instance.
     */
    companion object Factory : () -> ProcessingFragment {
        override fun invoke(): ProcessingFragment {
            return ProcessingFragment()
        }
    }
}
