/*
 * Fills in the PayPal parts of PaymentFragment: the title, the four child screens, and the hooks
 * that talk to the activity-scoped view model. One hook asks the view model whether to open
 * payment info, and another tells it the payment finished. Every view state is passed unchanged to
 * setState.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.LoadingFragment
import com.torlatro.sdk.feature.qrc.ui.payment.PaymentFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrCodeFragment
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentViewState

/**
 * The PayPal payment screen. PayPal shows no completion screen: the flow ends once the payment
 * is through.
 */
internal class PayPalQrcPaymentFragment : PaymentFragment() {

    /**
     * Shared with the activity, so its state outlives this fragment's view.
     */
    private val viewModel: PayPalQrcPaymentViewModel by activityViewModels()

    private val observer = Observer<QrcPaymentViewState> { setState(it) }

    override val titleResId: Int = R.string.paypal_qrc_payment_method_name

    override fun onCreateQrCodeFragment(): QrCodeFragment = PayPalQrCodeFragment()
    override fun onCreateLoadingFragment(): LoadingFragment = PayPalLoadingFragment()
    override fun onCreateFailedFragment(): FailedFragment = PayPalFailedFragment()
    override fun onCreateInfoFragment(): InfoFragment = PayPalInfoFragment()
    override fun onShouldOpenPaymentInfo(): Boolean = viewModel.onShouldOpenPaymentInfo()
    override fun onCompleted() = viewModel.onQrcPaymentFinished()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to the view lifecycle, so the observer goes away with the view and recreated views
        // are not observed twice.
        viewModel.state.observe(viewLifecycleOwner, observer)
    }
}
