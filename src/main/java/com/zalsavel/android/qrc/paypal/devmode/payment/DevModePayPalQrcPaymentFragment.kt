/*
 * Hosts the dev-mode PayPal payment screen. It gives the base class the PayPal failed, loading and
 * selection child fragments, and passes each state from the activity's view model to setState.
 */
package com.zalsavel.android.qrc.paypal.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentFragment
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentSelectionFragment
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentState
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.zalsavel.android.qrc.ui.payment.FailedFragment
import com.torlatro.android.sdk.core.devmode.DevModeLoadingFragment
import com.torlatro.android.sdk.core.devmode.DevModeSelectionFragment

class DevModePayPalQrcPaymentFragment : DevModeQrcPaymentFragment() {
    // Shared with the hosting activity
    private val viewModel: DevModeQrcPaymentViewModel by viewModels({ requireActivity() })

    private val observer = Observer<DevModeQrcPaymentState> { state ->
        setState(state)
    }

    /**
     * The title is lazy so that getString runs only after the fragment is attached. After the
     * first access the title is cached for the fragment's life.
     */
    override val title: String? by lazy {
        getString(viewModel.toolbarTitleResId)
    }

    override fun onCreateFailedFragment(): FailedFragment {
        return DevModePayPalQrcFailedFragment()
    }

    override fun onCreateLoadingFragment(): DevModeLoadingFragment =
        DevModeLoadingFragment()

    override fun onCreateSelectionFragment(): DevModeSelectionFragment =
        DevModeQrcPaymentSelectionFragment()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // viewLifecycleOwner removes the observer when the view is destroyed, so a recreated view
        // does not register a second one.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
