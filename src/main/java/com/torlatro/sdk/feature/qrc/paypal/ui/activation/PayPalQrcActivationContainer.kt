/*
 * Hosts the PayPal activation flow in the shared QRC activation container: the base class takes
 * the child activation fragment and the title resources from this subclass, while an
 * activity-scoped view model emits view states that are forwarded to setState once the view
 * exists.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationContainerResources
import com.torlatro.sdk.feature.qrc.ui.activation.ActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationFragment
import com.torlatro.sdk.feature.qrc.ui.activation.QrcActivationViewState

internal class PayPalQrcActivationContainer : QrcActivationFragment() {

    companion object {
        fun newInstance() = PayPalQrcActivationContainer()
    }

    /**
     * Scoped to the activity, so other fragments of the same activity share this instance and it
     * outlives a re-created view.
     */
    private val viewModel: PayPalQrcActivationViewModel by activityViewModels { PayPalQrcActivationViewModel.Factory() }

    /**
     * Kept in a field so the same observer is registered each time the view is created.
     */
    private val observer = Observer<QrcActivationViewState> { setState(it) }

    override val containerResources: ActivationContainerResources = payPalQrcActivationResources

    override fun onCreateActivationFragment(): ActivationFragment = PayPalQrcActivationFragment()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.qrc_payment_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to the view lifecycle, so updates stop when the view is destroyed and start again
        // for a new view.
        viewModel.viewState.observe(viewLifecycleOwner, observer)
        // Runs on every view creation, so the view model is started again whenever the view is
        // rebuilt.
        viewModel.onStart()
    }
}
