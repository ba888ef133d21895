/*
 * Hosts the PayPal QR payment flow: it builds the activity-scoped payment view model from the
 * checkout data, inflates the shared container layout and supplies the payment fragment. After the
 * view is created, it forwards every state to the base container, starts the payment, and then
 * sends back presses to the view model.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

@OptIn(ExperimentalMode::class)
internal class PayPalQrcPaymentContainer : QrcPaymentContainer() {

    /**
     * The factory runs only if the activity holds no instance yet; later activityViewModels
     * lookups in that activity reuse it.
     */
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels {
        PayPalQrcPaymentViewModel.Factory(requireContext(), checkoutId, checkout, reference)
    }

    override fun onCreatePaymentFragment(): PaymentFragment = PayPalQrcPaymentFragment()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.qrc_payment_container, container, false)

    private val observer = Observer<QrcPaymentViewState> { state ->
        setState(state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            viewModel.onBackPressed()
        }
    }
}
