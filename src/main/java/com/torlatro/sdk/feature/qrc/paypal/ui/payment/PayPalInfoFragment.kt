/*
 * Fills the shared info screen with PayPal text and tells the activity-scoped PayPal view model
 * when the screen opens and closes. The view model also supplies the learn-more body and footer
 * and builds the intent for each link tap.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragmentResources

class PayPalInfoFragment : InfoFragment() {

    /**
     * Lazy because getString needs an attached context and viewModel needs the activity, and
     * neither exists when the fragment is constructed. The strings are resolved on first read and
     * then kept.
     */
    override val fragmentResources by lazy {
        InfoFragmentResources(
            title = getString(R.string.paypal_qrc_payment_method_name),
            infoTitle = getString(R.string.paypal_qrc_payment_info_lean_more_title),
            infoItemOne = getString(R.string.paypal_qrc_payment_info_lean_more_step_1),
            infoItemTwo = getString(R.string.paypal_qrc_payment_info_lean_more_step_2),
            infoItemThree = getString(R.string.paypal_qrc_payment_info_lean_more_step_3),
            infoDescription = viewModel.getLearnMoreBody(),
            infoFooter = viewModel.getLearnMoreFooter()
        )
    }

    private val viewModel by activityViewModels<PayPalQrcPaymentViewModel>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.onInfoScreenOpened()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the call in onViewCreated, so each view lifecycle reports one open and one
        // close.
        viewModel.onInfoScreenClosed()
    }

    /**
     * Passes the link type through and returns the view model's intent, or null, unchanged.
     */
    override fun onLinkClick(type: QrcLinkType): Intent? =
        viewModel.onLinkClick(type)
}
