/*
 * Fills the shared failed-payment screen with Venmo strings and links it to the activity-scoped
 * payment view model. The base class gets a title and body for each failure case plus the dismiss
 * label. Once the view exists, it is handed the view model's current state so it can pick which
 * case to show. Dismiss clicks go back to the view model.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragmentResources
import com.torlatro.sdk.feature.qrc.venmo.R

/**
 * These arguments are passed by position, so the title and body pairs must stay in the
 * constructor's parameter order. The location-fetching case supplies only a title, and the last
 * entry is the dismiss button label.
 */
val venmoFailedFragmentResources = FailedFragmentResources(
    R.string.venmo_qrc_payment_failed_cancelled_title,
    R.string.venmo_qrc_payment_failed_cancelled_by_customer_body,
    R.string.venmo_qrc_payment_failed_no_internet_connection_title,
    R.string.venmo_qrc_payment_failed_no_internet_connection_subtitle,
    R.string.venmo_qrc_payment_failed_product_without_description_title,
    R.string.venmo_qrc_payment_failed_product_without_description_body,
    R.string.venmo_qrc_payment_failed_previously_timeout_title,
    R.string.venmo_qrc_payment_failed_previously_timeout_body,
    R.string.venmo_qrc_payment_failed_location_fetching_title,
    R.string.venmo_qrc_payment_failed_technical_error_title,
    R.string.venmo_qrc_payment_failed_technical_error_body,
    R.string.venmo_qrc_payment_failed_onboarding_not_completed_title,
    R.string.venmo_qrc_payment_failed_onboarding_not_completed_body,
    R.string.venmo_qrc_payment_failed_dismiss_btn
)

class VenmoFailedFragment : FailedFragment() {

    override val fragmentResources = venmoFailedFragmentResources

    private val viewModel: VenmoQrcPaymentViewModel by activityViewModels()

    override fun onDismissButtonClicked() {
        viewModel.onDismissButtonClicked()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The state is read once, when the view is created. Later state changes are not observed
        // here, so the screen shows the failure that was current at that moment.
        setState(viewModel.state.value)
    }
}
