package com.torlatro.sdk.feature.qrc.devmode.refund

import androidx.fragment.app.activityViewModels
import com.torlatro.sdk.core.devmode.DevModeQrcRefundCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

/**
 * Shows one clickable case for each DevModeQrcRefundCases value and passes the chosen case to the
 * refund view model shared with the container.
 */
class DevModeQrcRefundSelectionFragment : DevModeSelectionFragment() {

    /**
     * No factory is given here, so this gets the instance the container already created in the
     * same activity.
     */
    private val viewModel: DevModeQrcRefundViewModel by activityViewModels()

    override fun showCases() {
        for (case in DevModeQrcRefundCases.values()) {
            addCaseView(case) {
                viewModel.onCaseClicked(case)
            }
        }
    }
}
