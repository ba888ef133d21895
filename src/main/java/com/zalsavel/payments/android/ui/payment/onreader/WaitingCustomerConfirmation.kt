/*
 * Shows the on-reader "waiting for customer confirmation" screen. It has no state handling: it
 * inflates its layout, may move one guideline, and then ends its postponed enter transition.
 */
package com.zalsavel.payments.android.ui.payment.onreader

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Guideline
import com.zalsavel.payments.android.ui.R
import com.zalsavel.payments.android.ui.payment.PaymentFragment
import java.util.concurrent.TimeUnit

internal class WaitingCustomerConfirmation : OnReaderPaymentFragment() {

    companion object Factory : () -> PaymentFragment {
        override fun invoke(): PaymentFragment =
            WaitingCustomerConfirmation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.payment_fragment_onreader_waiting_customer_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // As on the present-card screen, -1f means no percentage was supplied, so the guideline
        // keeps its layout value. This runs before super.onViewCreated.
        getGuideLineStartPercentOrDefault(-1f)
            .takeIf { it != -1f }
            ?.also {
                view.findViewById<Guideline>(
                    R.id.guide_line_outer_area_bottom
                ).setGuidelinePercent(it)
            }

        super.onViewCreated(view, savedInstanceState)

        // Nothing else needs to load first, so the transition postponed in onCreate is released as
        // soon as the view exists.
        startPostponedEnterTransition()
    }
}
