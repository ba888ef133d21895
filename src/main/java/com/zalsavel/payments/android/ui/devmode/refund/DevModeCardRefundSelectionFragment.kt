/*
 * Lists one selectable view for each DevModeCardRefundCases value and forwards clicks to the
 * refund ViewModel. That ViewModel is scoped to the activity, so each click drives the activity's
 * state observer.
 */
package com.zalsavel.payments.android.ui.devmode.refund

import android.content.Context
import androidx.fragment.app.viewModels
import com.torlatro.android.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.android.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeCardRefundSelectionFragment : DevModeSelectionFragment() {

    /**
     * The ViewModel is scoped to the activity so it shares the instance created with the Factory.
     */
    private val viewModel: DevModeCardRefundViewModel by viewModels(
        ownerProducer = { requireActivity() }
    )

    override fun showCases() {
        // No case views are added if the fragment has no context at this point.
        context?.let { context ->
            DevModeCardRefundCases.values().forEach { case ->
                addCaseView(case) { viewModel.onCaseClicked(case, context) }
            }
        }
    }
}
