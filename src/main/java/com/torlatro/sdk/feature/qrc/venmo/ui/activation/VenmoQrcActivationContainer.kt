/*
 * Hosts the Venmo QR activation flow in the shared QrcActivationFragment by supplying its Venmo
 * title, child fragment and layout. Once the view exists it subscribes to a view model and calls
 * onStart, and each emitted QrcActivationViewState goes to setState. The companion builds the
 * launching Intent through ActionUtils for the Venmo activation action.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.activation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState
import com.torlatro.sdk.feature.qrc.venmo.R
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils

internal open class VenmoQrcActivationContainer : QrcActivationFragment() {
    /**
     * Scoped to the host activity, so fragments in that activity share one instance and it
     * outlives recreation of this fragment.
     */
    private val viewModel: VenmoQrcActivationViewModel by activityViewModels {
        VenmoQrcActivationViewModel.Factory()
    }
    private val observer = Observer<QrcActivationViewState> {
        setState(it)
    }
    override val containerResources: ActivationContainerResources = venmoQrcActivationResources

    override fun onCreateActivationFragment(): ActivationFragment = VenmoQrcActivationFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.qrc_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the subscription ends with the view rather than the
        // fragment and is not duplicated when the view is rebuilt.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
        viewModel.onStart()
    }

    companion object {
        fun newIntent(context: Context): Intent {
            return ActionUtils.show(VenmoQrcAction.Activation, context)
        }
    }
}

/**
 * File-private and built once, so every container instance shares the same resources object.
 */
private val venmoQrcActivationResources = ActivationContainerResources(
    R.string.venmo_qrc_payment_method_name
)
