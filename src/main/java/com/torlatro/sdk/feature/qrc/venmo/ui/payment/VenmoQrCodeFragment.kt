/*
 * Shows the Venmo payment QR code from the shared activity-scoped view model. Starting and
 * InProgress states drive the base QrCodeFragment's onStarting and onInProgress. The overridden
 * setImageBitmap lets the view model render the state's payload as a bitmap.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

class VenmoQrCodeFragment : QrCodeFragment() {

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    /**
     * Other states are ignored here. The container's observer still receives every state.
     */
    private val observer = Observer<QrcPaymentViewState> { state ->
        when (state) {
            is QrcPaymentViewState.Starting -> onStarting()
            is QrcPaymentViewState.InProgress -> onInProgress(state)
            else -> {
                // Do nothing
            }
        }
    }

    override val fragmentResources = venmoQrCodeFragmentResources

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
    }

    override fun setImageBitmap(state: QrcPaymentViewState.InProgress, size: Int) {
        // The bitmap is built at the size requested by the caller, from the payload of the current
        // InProgress state.
        qrCodeView.setImageBitmap(viewModel.onCreateQrCode(state.payload, size))
    }
}
