/*
 * Fills the shared completed-payment screen with the Venmo approval text and sends its finish
 * action to the payment view model owned by the host activity.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.CompletedFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

val venmoCompletedFragmentResources = CompletedFragmentResources(R.string.venmo_qrc_payment_approved)

class VenmoCompletedFragment : CompletedFragment() {

    override val fragmentResources = venmoCompletedFragmentResources

    // This view model is scoped to the activity, so every Venmo payment fragment in that activity
    // that asks for it gets the same instance.
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    // This overrides a base-class hook, and the finish is reported only through the shared view
    // model.
    override fun onFinishPayment() {
        viewModel.onQrcPaymentFinished()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
