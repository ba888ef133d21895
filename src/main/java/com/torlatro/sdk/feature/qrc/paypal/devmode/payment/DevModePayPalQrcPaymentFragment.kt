/*
 * Dev-mode PayPal QR code payment screen that follows the activity-shared payment view model's
 * state and supplies a PayPal title and child fragments for loading, failure and selection through
 * the base class's factory hooks.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.payment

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
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal class DevModePayPalQrcPaymentFragment : DevModeQrcPaymentFragment() {

    /**
     * Scoped to the hosting activity, so this fragment sees the same state instance as other
     * fragments in that activity.
     */
    private val viewModel: DevModeQrcPaymentViewModel by activityViewModels()
    /**
     * Kept as a single instance that forwards every emitted state to the inherited setState.
     */
    private val observer = Observer<DevModeQrcPaymentState> { state ->
        setState(state)
    }

    override val titleResId: Int = R.string.dev_mode_qrc_paypal_payment_title

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and resume with
        // the current state when it is recreated.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun onCreateLoadingFragment(): DevModeLoadingFragment =
        DevModeLoadingFragment()

    override fun onCreateFailedFragment(): FailedFragment =
        DevModePayPalQrcFailedFragment()

    override fun onCreateSelectionFragment(): DevModeSelectionFragment =
        DevModeQrcPaymentSelectionFragment()
}
