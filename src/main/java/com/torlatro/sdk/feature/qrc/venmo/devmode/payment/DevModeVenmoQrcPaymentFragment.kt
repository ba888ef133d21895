/*
 * Venmo dev-mode QRC payment screen that supplies its title and its loading, selection and failed
 * child fragments. It forwards the state of an activity-scoped payment view model to the base
 * class through setState. Other fragments in the same activity get the same view model instance,
 * so a state change made there also reaches this screen.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentSelectionFragment
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentState
import com.torlatro.sdk.feature.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.venmo.R

internal class DevModeVenmoQrcPaymentFragment : DevModeQrcPaymentFragment() {

    private val viewModel by activityViewModels<DevModeQrcPaymentViewModel>()

    override val titleResId = R.string.dev_mode_qrc_venmo_payment_title

    override fun onCreateLoadingFragment(): DevModeLoadingFragment = DevModeLoadingFragment()

    override fun onCreateSelectionFragment(): DevModeSelectionFragment = DevModeQrcPaymentSelectionFragment()

    override fun onCreateFailedFragment(): FailedFragment {
        return DevModeVenmoQrcFailedFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner stops updates when the view is destroyed and avoids
        // stacking observers when the view is recreated.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    /**
     * A single observer, created with the fragment, passes each emitted state to setState.
     */
    private val observer = Observer<DevModeQrcPaymentState>(::setState)
}
