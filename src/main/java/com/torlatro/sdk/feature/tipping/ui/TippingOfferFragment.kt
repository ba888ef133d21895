/*
 * Shows the amount to be paid and forwards the user's accept or decline to the activity-scoped
 * TippingViewModel. The fragment decides nothing itself: clicks only send intents, and the shown
 * amount follows the view model's state. The view model belongs to the hosting activity, so its
 * state outlives this fragment. The amount text changes only while the state is OfferTipping; any
 * other state leaves the last shown amount in place.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.cardreader.ui.util.formatCurrency

/**
 * Asks whether to add a tip to the amount: yes goes on to the tip choice, no pays the amount as
 * it is.
 */
internal class TippingOfferFragment : Fragment() {

    companion object {
        fun newInstance(): TippingOfferFragment {
            return TippingOfferFragment()
        }
    }

    /**
     * Scoped to the hosting activity, so replacing or recreating this fragment does not reset the
     * tipping state.
     */
    private val viewModel: TippingViewModel by activityViewModels()

    private lateinit var amountText: TextView
    private lateinit var acceptButton: Button
    private lateinit var declineButton: Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tipping_offer, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        amountText = view.findViewById(R.id.tipping_offer_amount)
        acceptButton = view.findViewById(R.id.tipping_offer_accept)
        declineButton = view.findViewById(R.id.tipping_offer_decline)
        // Clicks only forward an intent; any change of screen or amount must come back through the
        // view model's state.
        acceptButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.AcceptTippingOffer) }
        declineButton.setOnClickListener { viewModel.intent(TippingViewModel.ViewIntent.DeclineTippingOffer) }
        // Observed with the view's lifecycle, so updates stop when the view is destroyed, and a
        // recreated view gets the latest state again.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            if (state is TippingViewModel.State.OfferTipping) {
                amountText.text = formatCurrency(state.currency, state.amount)
            }
        }
    }
}
