/*
 * Renders the PayPal payment QR code: it observes the activity-scoped payment view model and
 * routes Starting and InProgress states to the base fragment's handlers. Creating the bitmap is
 * handed back to the view model, using the payload and size that the base class passes in.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragmentResources
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

@OptIn(ExperimentalMode::class)
internal class PayPalQrCodeFragment : QrCodeFragment() {

    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()
    /**
     * States other than Starting and InProgress are ignored here.
     */
    private val observer = Observer<QrcPaymentViewState> { state ->
        if (state is QrcPaymentViewState.Starting)
            onStarting()
        else if (state is QrcPaymentViewState.InProgress)
            onInProgress(state)
    }

    override val fragmentResources: QrCodeFragmentResources = payPalQrCodeFragmentResources

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int) {
        qrCodeView.setImageBitmap(viewModel.onCreateQrCode(state.payload, size))
    }
}
