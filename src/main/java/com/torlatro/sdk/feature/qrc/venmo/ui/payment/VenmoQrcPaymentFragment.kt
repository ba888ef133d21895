/*
 * Venmo payment screen. It observes the shared payment view model and passes each state to
 * PaymentFragment.setState, which picks the child screen. It supplies the Venmo child fragments,
 * and on completion shows the Venmo completion screen instead of ending the flow directly.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState
import com.torlatro.sdk.feature.qrc.venmo.R

/**
 * The Venmo payment screen; a completed payment is shown before the flow ends.
 */
internal class VenmoQrcPaymentFragment : PaymentFragment() {

    /**
     * The view model is scoped to the activity, so the payment state is shared with other
     * fragments there and outlives this fragment's view.
     */
    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    /**
     * Each state is passed on unchanged. PaymentFragment decides which child to show.
     */
    private val observer = Observer<QrcPaymentViewState> { setState(it) }

    override val titleResId: Int = R.string.venmo_qrc_payment_method_name

    override fun onCreateQrCodeFragment(): QrCodeFragment = VenmoQrCodeFragment()
    override fun onCreateLoadingFragment(): LoadingFragment = VenmoLoadingFragment()
    override fun onCreateFailedFragment(): FailedFragment = VenmoFailedFragment()
    override fun onCreateInfoFragment(): InfoFragment = VenmoInfoFragment()
    /**
     * Whether the instructions open by themselves is decided by the view model.
     */
    override fun onShouldOpenPaymentInfo(): Boolean = viewModel.onShouldOpenPaymentInfo()
    /**
     * navigateTo skips the change if the completion screen is already shown, so repeated Completed
     * states are harmless.
     */
    override fun onCompleted() = navigateTo(VenmoCompletedFragment())

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
