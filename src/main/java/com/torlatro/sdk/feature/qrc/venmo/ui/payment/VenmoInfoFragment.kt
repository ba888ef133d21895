/*
 * Shows the shared payment info screen with Venmo texts. It reports to the activity-scoped payment
 * view model when the screen opens and closes and when a link is tapped.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.activation.QrcLinkType
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragment
import com.torlatro.sdk.feature.qrc.ui.payment.InfoFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

class VenmoInfoFragment : InfoFragment() {

    /**
     * This is lazy because getString needs the fragment to be attached to a context. The first
     * access must happen after attachment, and the resolved strings are then kept for as long as
     * the fragment exists.
     */
    override val fragmentResources: InfoFragmentResources by lazy {
        InfoFragmentResources(
            getString(R.string.venmo_qrc_payment_method_name),
            getString(R.string.venmo_qrc_payment_info_lean_more_title),
            getString(R.string.venmo_qrc_payment_info_lean_more_step_1),
            getString(R.string.venmo_qrc_payment_info_lean_more_step_2),
            getString(R.string.venmo_qrc_payment_info_lean_more_step_3),
            getString(R.string.venmo_qrc_payment_info_lean_more_body_2),
            getString(R.string.venmo_qrc_payment_info_lean_more_body)
        )
    }

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    /**
     * The tapped link's type goes to the view model unchanged, and the view model decides what to
     * open.
     */
    override fun onLinkClick(type: QrcLinkType) = viewModel.onLinkClick(type)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This call is paired with the one in onDestroyView. If the view is recreated while the
        // fragment lives, a new open and close pair is reported.
        viewModel.onInfoScreenOpened()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.onInfoScreenClosed()
    }
}
