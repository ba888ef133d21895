/*
 * Shows the failure screen of the dev-mode QR payment flow, using the same activity-scoped
 * DevModeQrcPaymentViewModel as the container for both the failure reason and the dismiss action.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.feature.qrc.ui.payment.FailedFragment

internal abstract class DevModeQrcFailedFragment : FailedFragment() {

    val viewModel: DevModeQrcPaymentViewModel by activityViewModels()

    override fun onDismissButtonClicked() = viewModel.onDismissButtonClicked()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // State is read once here and not observed. Only a Failed state updates the views, so null
        // or any other state leaves them as FailedFragment set them.
        setDevModeState(viewModel.state.value)
    }

    private fun setDevModeState(state: DevModeQrcPaymentState?) {
        when (state) {
            is DevModeQrcPaymentState.Failed -> {
                updateFailedViews(state.reason)
            }
            else -> Unit
        }
    }
}
