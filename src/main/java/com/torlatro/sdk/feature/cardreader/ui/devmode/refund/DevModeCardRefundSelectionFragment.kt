/*
 * Adds one selectable entry for every DevModeCardRefundCases value and passes each click, together
 * with the context, to the view model shared with the hosting screen.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeCardRefundSelectionFragment : DevModeSelectionFragment() {

    /**
     * No factory is given here, so this takes the instance already held in the activity scope.
     */
    private val viewModel: DevModeCardRefundViewModel by activityViewModels()

    override fun showCases() {
        // When the fragment is detached, no cases are added.
        val context = context ?: return
        enumValues<DevModeCardRefundCases>().forEach { case ->
            addCaseView(case) { viewModel.onCaseClicked(case, context) }
        }
    }
}
