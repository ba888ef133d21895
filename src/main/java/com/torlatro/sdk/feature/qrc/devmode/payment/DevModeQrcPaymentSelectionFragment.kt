/*
 * Lists every DevModeQrcPaymentCases value as a case view and forwards each click to the payment
 * ViewModel scoped to the host activity.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import androidx.fragment.app.activityViewModels

import com.torlatro.sdk.core.devmode.DevModeQrcPaymentCases
import com.torlatro.sdk.core.devmode.DevModeSelectionFragment

internal class DevModeQrcPaymentSelectionFragment : DevModeSelectionFragment() {
    private val viewModel by activityViewModels<DevModeQrcPaymentViewModel>()

    override fun showCases() = DevModeQrcPaymentCases.values().forEach { case ->
        addCaseView(case) { viewModel.onCaseClicked(case) }
    }
}
