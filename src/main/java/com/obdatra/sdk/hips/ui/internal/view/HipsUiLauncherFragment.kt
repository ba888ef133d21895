/*
 * Acts as a routing fragment: it reads a navigation code and a request from its arguments, then
 * immediately navigates to the matching screen. The request is passed along under the same bundle
 * key. A missing or unrecognised code throws a HipsException with TECHNICAL_ERROR from
 * onViewCreated.
 */
package com.obdatra.sdk.hips.ui.internal.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.core.internal.result.HipsUiSettings
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.core.internal.types.HipsDeclineErrorCode
import com.obdatra.sdk.hips.ui.R
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.base.BaseFragment

@SuppressLint("NonConstantResourceId")
class HipsUiLauncherFragment: BaseFragment() {

    /**
     * Holds -1 until onViewCreated stores the code read from the arguments.
     */
    var navigationCode: Int? = -1

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout is inflated with attachToRoot set to false, which leaves attaching the view
        // to the fragment framework.
        return inflater.inflate(R.layout.fragment_hips_sdk_ui_launcher, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bundle.getInt returns 0 when the key is absent, so nav is null only when the arguments
        // themselves are null. A missing key therefore reaches the when with a code of 0.
        val nav = arguments?.getInt("com.obdatra.sdk.hips.ui.internal:navigation")

        if (nav == null)
            throw HipsException(
                HipsDeclineErrorCode.TECHNICAL_ERROR,
                "HipsUiLauncherFragment: Transaction request bundle not found"
            )

        this.navigationCode = nav

        // Each branch pops up to and including this fragment while navigating, so pressing Back
        // from the target does not return here.
        when (navigationCode) {
            HipsUiMainActivity.NAVIGATION_TARGET_PAYMENT -> {
                // The cast to a nullable type forwards an absent request as null, but a value of
                // any other type throws a ClassCastException.
                val request = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiTransaction.Request?
                findNavController().navigate(
                    R.id.actionHipsUiPaymentFragment,
                    bundleOf("com.obdatra.sdk.hips.ui.internal:request" to request),
                    NavOptions.Builder().setPopUpTo(R.id.hipsUiLauncherFragment, true).build()
                )
            }
            // The settings menu receives HipsUiSettings.Request.Menu, whereas the settings dialog
            // target receives a plain HipsUiSettings.
            HipsUiMainActivity.NAVIGATION_TARGET_SETTINGS -> {
                val request = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiSettings.Request.Menu?
                findNavController().navigate(
                    R.id.action_hipsUiLauncherFragment_to_hipsUiSettingsFragment,
                    bundleOf("com.obdatra.sdk.hips.ui.internal:request" to request),
                    NavOptions.Builder().setPopUpTo(R.id.hipsUiLauncherFragment, true).build()
                )
            }
            // This branch navigates straight to a destination id instead of an action, and it
            // forwards the same transaction request type as the payment branch.
            HipsUiMainActivity.NAVIGATION_TARGET_IN_PROGRESS -> {
                val request = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiTransaction.Request?
                findNavController().navigate(
                    R.id.hipsUiInProgressFragment,
                    bundleOf("com.obdatra.sdk.hips.ui.internal:request" to request),
                    NavOptions.Builder().setPopUpTo(R.id.hipsUiLauncherFragment, true).build()
                )
            }
            // The loyalty card read screen receives a HipsUiLoyaltyCardRead.Request.
            HipsUiMainActivity.NAVIGATION_TARGET_LOYALTY_CARD_READ -> {
                val request = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiLoyaltyCardRead.Request?
                findNavController().navigate(
                    R.id.action_hipsUiLauncherFragment_to_hipsUiLoyaltyCardReadFragment,
                    bundleOf("com.obdatra.sdk.hips.ui.internal:request" to request),
                    NavOptions.Builder().setPopUpTo(R.id.hipsUiLauncherFragment, true).build()
                )
            }
            HipsUiMainActivity.NAVIGATION_TARGET_SETTINGS_DIALOG -> {
                val request = arguments?.get("com.obdatra.sdk.hips.ui.internal:request") as HipsUiSettings?
                findNavController().navigate(
                    R.id.hipsUiSettingsDialogScreenFragment,
                    bundleOf("com.obdatra.sdk.hips.ui.internal:request" to request),
                    NavOptions.Builder().setPopUpTo(R.id.hipsUiLauncherFragment, true).build()
                )
            }
            else -> {
                // Any code without a branch ends up here, for example the 0 produced by a missing
                // key. Throwing during onViewCreated means no target screen is opened.
                throw HipsException(
                    HipsDeclineErrorCode.TECHNICAL_ERROR,
                    "HipsUiLauncherFragment: No navigation target found for $navigationCode"
                )
            }
        }
    }
}
