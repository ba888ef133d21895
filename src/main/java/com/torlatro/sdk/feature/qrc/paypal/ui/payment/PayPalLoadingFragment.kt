/*
 * Shows the shared loading screen with PayPal strings and redraws it for every state the
 * activity-scoped PayPal view model publishes while the view exists.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

class PayPalLoadingFragment : LoadingFragment() {

    override val fragmentResources = payPalLoadingFragmentResources

    private val viewModel by activityViewModels<PayPalQrcPaymentViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer detaches when the view is destroyed.
        // LiveData also delivers any current value at once.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    /**
     * Initialized when the fragment is constructed, even though it is declared below, so it exists
     * before onViewCreated registers it.
     */
    private val observer = Observer<QrcPaymentViewState> { setState(it) }

}
