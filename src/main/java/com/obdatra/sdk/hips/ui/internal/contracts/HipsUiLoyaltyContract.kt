/*
 * Launches HipsUiMainActivity to read a loyalty card and converts the reply into a contract
 * result. The request and a navigation value go in as extras, and the result extra comes back as
 * Success, Error or Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

import com.obdatra.sdk.core.internal.result.HipsUiLoyaltyCardRead
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiLoyaltyCardReadContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiLoyaltyCardReadLauncherInput

internal class HipsUiLoyaltyContract :
    ActivityResultContract<HipsUiLoyaltyCardReadLauncherInput, HipsUiLoyaltyCardReadContractResult>() {

    override fun createIntent(context: Context, input: HipsUiLoyaltyCardReadLauncherInput): Intent =
        Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    // navigation route for loyalty card read
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 4004
                )
            )
        }

    /**
     * Non-OK codes, a null intent and a missing extra all end in Cancelled.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiLoyaltyCardReadContractResult =
        if (resultCode == Activity.RESULT_OK) {
            // Only a MagSwipe result counts as success, and any other result that is not Failed is
            // reported as Cancelled. Failed keeps the decline reason and swaps a null message for
            // "undefined" and a null internal context for -1.
            when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                is HipsUiLoyaltyCardRead.Result.MagSwipe -> HipsUiLoyaltyCardReadContractResult.Success(
                    HipsResult.LoyaltyCardRead(result.hipsLoyaltyCardReadResult)
                )
                is HipsUiLoyaltyCardRead.Result.Failed -> HipsUiLoyaltyCardReadContractResult.Error(
                    result.hipsException.hipsDeclineErrorCode.reason,
                    result.hipsException.errorMessage ?: "undefined",
                    result.hipsException.internalContext ?: -1
                )
                else -> HipsUiLoyaltyCardReadContractResult.Cancelled
            }
        } else {
            HipsUiLoyaltyCardReadContractResult.Cancelled
        }
}
