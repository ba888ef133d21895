/*
 * Shows the authorizing step of a payment, with the reader image, the amount, optional
 * installments and a spinning progress drawable. onCreate holds the enter transition for up to one
 * second. onViewCreated looks up the views and builds the spinner, and onAuthorizing fills them,
 * starts the spinner and releases the transition. The spinner is stopped on view destruction and
 * on detach, so every use of the lateinit views and spinner must come after onViewCreated.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import com.torlatro.sdk.commons.accessibility.disableAccessibilityForNestedViews
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.readers.core.resources.toReaderResources
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrencyAsOttoAmount
import java.util.concurrent.TimeUnit

internal class ProcessingFragment : PaymentFragment() {

    /**
     * Background code read by the next screen; PresentCardFragment maps code 5 to the processing
     * circle.
     */
    override fun currentReaderBackground() = 5

    override fun onAuthorizing(state: PaymentViewModel.State.Authorizing) {
        val readerResources = state.cardReaderInfo.model.toReaderResources(
            state.cardReaderInfo.color
        )

        readerImage.setImageResource(readerResources.image)
        viewAmount.setOttoAmount(formatCurrencyAsOttoAmount(state.info.currency, state.info.amount))

        progressDrawable.start()

        // The let block ends in an assignment, which is Unit and never null, so the elvis branch
        // runs only when formatInstallments returns null, and then hides the view.
        formatInstallments(state.info)?.let {
            installmentsOptionView.text = it
            installmentsOptionView.visibility = View.VISIBLE
        } ?: let {
            installmentsOptionView.visibility = View.GONE
        }

        // Releases the postponed enter transition now that the views hold the state.
        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the enter transition until onAuthorizing has filled the views, for at most one
        // second.
        postponeEnterTransition(
            1L,
            TimeUnit.SECONDS
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(
        R.layout.payment_fragment_processing,
        container,
        false
    )

    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the spinner after the base class has handled view destruction.
        progressDrawable.stop()
    }

    override fun onDetaching() {
        super.onDetaching()

        progressDrawable.stop()
    }

    private lateinit var readerImage: ImageView
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    /**
     * Created in onViewCreated and shared by onAuthorizing, onDestroyView and onDetaching.
     */
    private lateinit var progressDrawable: CircularProgressDrawable

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(
            view,
            savedInstanceState
        )

        readerImage = view.findViewById(R.id.payment_processing_reader_image)
        // Nested views of the amount component are excluded from accessibility.
        viewAmount = view.findViewById<OttoTotalAmountComponent>(
            R.id.payment_processing_amount
        ).also { it.disableAccessibilityForNestedViews() }
        installmentsOptionView = view.findViewById(R.id.payment_processing_installment_option)

        // Stroke width and color come from the same resources as the reading spinner in
        // PresentCardFragment.
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(
                R.dimen.card_reading_progress_stroke
            )

            setColorSchemeColors(
                ResourcesCompat.getColor(
                    resources,
                    R.color.progressIndicator,
                    null
                )
            )
        }

        // The spinner is drawn in the progress image view; it animates only after onAuthorizing
        // starts it.
        view.findViewById<ImageView>(R.id.payment_processing_progress).setImageDrawable(progressDrawable)
    }

    /**
     * The companion is also a function with no arguments returning a new fragment, for use
     * wherever a () -> ProcessingFragment is expected.
     */
    internal companion object Factory : () -> ProcessingFragment {
        override fun invoke() = ProcessingFragment()
    }
}
