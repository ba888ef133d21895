/*
 * Failed-payment screen for this flow, reusing the generic FailedFragment with this flow's string
 * set and forwarding the dismiss action to the view model it shares with the activity.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import com.zalsavel.android.qrc.ui.payment.FailedFragment
import com.zalsavel.android.qrc.ui.payment.FailedFragmentResources
import com.zalsavel.android.qrc.ui.payment.QrcPaymentState

class PayPalFailedFragment: FailedFragment() {
    override val fragmentResources: FailedFragmentResources = payPalFailedFragmentResources
    // Shared with the hosting activity
    private val viewModel: PayPalQrcPaymentViewModel by viewModels({ requireActivity() })

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The current state is read once rather than observed; the cast requires the view model to
        // already hold a non-null QrcPaymentState when the view is created.
        setState(viewModel.state.value as QrcPaymentState)
    }
}
