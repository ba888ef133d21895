/*
 * Shows the shared failure screen with PayPal strings and sends dismiss taps to the
 * activity-scoped PayPal view model that it shares with the other payment screens.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

class PayPalFailedFragment : FailedFragment() {

    override val fragmentResources = payPalFailedFragmentResources

    private val viewModel by activityViewModels<PayPalQrcPaymentViewModel>()

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the state value once, without observing it, so later state changes do not redraw
        // this screen.
        setState(viewModel.state.value)
    }
}
