/*
 * Hosts the Venmo QR payment flow and creates its activity-scoped view model, which the loading
 * and QR code fragments share. It forwards every state to the base container, starts the payment
 * once the view exists, and routes back presses to the view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.addCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.R
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

open class VenmoQrcPaymentContainer : QrcPaymentContainer() {
    /**
     * The Factory reads requireContext() and the base container's checkout values, so the first
     * access must happen after the fragment is attached.
     */
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels {
        VenmoQrcPaymentViewModel.Factory(requireContext(), checkoutId, checkout, reference)
    }

    private val observer = Observer<QrcPaymentViewState> {
        setState(it)
    }

    override fun onCreatePaymentFragment(): PaymentFragment = VenmoQrcPaymentFragment()
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.qrc_payment_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
        viewModel.onStart()

        // Because the callback is bound to viewLifecycleOwner, it is removed along with the view.
        // Back presses go to the view model instead of the default handling.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressed = {
            viewModel.onBackPressed()
        })
    }
}
