/*
 * Passes every QrcPaymentViewState from the activity-scoped Venmo view model straight to the base
 * loading screen's setState, with Venmo strings as its resources.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

class VenmoLoadingFragment : LoadingFragment() {

    /**
     * This is the same activity-scoped instance the container builds through its Factory. No
     * factory is given here, so it relies on that instance already existing.
     */
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    private val observer = Observer<QrcPaymentViewState> { state ->
        setState(state)
    }

    override val fragmentResources = venmoLoadingFragmentResources

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
