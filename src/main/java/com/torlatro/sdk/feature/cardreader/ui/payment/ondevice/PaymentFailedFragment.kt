/*
 * Shows a failed payment. onViewCreated binds the title, description and done button before
 * calling the base class, so they are set by the time onFailed writes the failure reason's title
 * and description into them. The done button sends CompleteFailedTransaction.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment.ondevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.ui.payment.PaymentFragment

/**
 * Screen shown when a payment failed: the reason's title and description, and a button that
 * closes the payment.
 */
internal class PaymentFailedFragment : PaymentFragment() {

    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var doneButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.payment_fragment_failed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.payment_failed_title)
        descriptionView = view.findViewById(R.id.payment_failed_description)
        doneButton = view.findViewById(R.id.payment_failed_done)
        doneButton.setOnClickListener { viewIntent(PaymentViewModel.ViewIntent.CompleteFailedTransaction) }
        // Called last, so the lateinit views are already bound if the base class delivers a state
        // from here.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onFailed(state: PaymentViewModel.State.Failed) {
        titleView.text = state.reason.title
        descriptionView.text = state.reason.description
    }

    /**
     * The companion is itself a () -> PaymentFailedFragment, so the class name can be passed
     * wherever a screen factory function is expected.
     */
    internal companion object Factory : () -> PaymentFailedFragment {
        override fun invoke() = PaymentFailedFragment()
    }
}
