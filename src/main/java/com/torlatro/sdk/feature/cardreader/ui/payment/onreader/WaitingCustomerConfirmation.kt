/*
 * Shows the on-reader payment screen used while the customer confirms the payment. The enter
 * transition is held back (for at most one second) until onViewCreated has inflated the layout and
 * moved the bottom guideline, if a position was supplied. The transition is then started, so it
 * animates the final layout.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class WaitingCustomerConfirmation : OnReaderPaymentFragment() {

    /**
     * The companion object is itself a () -> PaymentFragment, so the class name can be passed
     * wherever a fragment factory function is expected.
     */
    companion object Factory : () -> PaymentFragment {

        override fun invoke(): PaymentFragment = WaitingCustomerConfirmation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the view never releases it, the transition still starts after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(
            R.layout.payment_fragment_onreader_waiting_customer_confirmation,
            container,
            false
        )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // -1 means no guideline position was supplied, so the layout default is kept
        val percent = getGuideLineStartPercentOrDefault(-1f)
        if (percent != -1f) {
            view.findViewById<Guideline>(R.id.guide_line_outer_area_bottom).setGuidelinePercent(percent)
        }
        super.onViewCreated(view, savedInstanceState)
        // This runs only after the guideline change and the superclass setup, so the transition
        // starts from the finished layout.
        startPostponedEnterTransition()
    }
}
