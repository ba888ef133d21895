/*
 * Shows the dev-mode failure screen for the PayPal QR flow, using PayPal failure resources and the
 * payment view model owned by the host activity. Dismiss clicks go to that view model, and the
 * current state is applied once when the view is created.
 */
package com.zalsavel.android.qrc.paypal.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcFailedFragment
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentState
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.zalsavel.android.qrc.paypal.ui.payment.payPalFailedFragmentResources
import com.zalsavel.android.qrc.ui.payment.FailedFragmentResources

class DevModePayPalQrcFailedFragment : DevModeQrcFailedFragment() {
    override val fragmentResources: FailedFragmentResources = payPalFailedFragmentResources

    // Shared with the hosting activity
    private val viewModel: DevModeQrcPaymentViewModel by viewModels({ requireActivity() })

    /**
     * Passes the dismiss to the shared view model instead of handling it in this fragment.
     */
    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The state is read once rather than observed, so later state changes do not update this
        // screen.
        val state = viewModel.state.value
        setDevModeState(state)
    }
}
