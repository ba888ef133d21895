/*
 * Turns a terminal activation request into an intent for HipsUiMainActivity and turns the
 * activity's reply back into a contract result. createIntent puts the caller's request and a
 * navigation value under fixed keys. parseResult reads the serializable result extra and maps it
 * to Success, Error or Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

import com.obdatra.sdk.core.internal.result.HipsUiActivation
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiActivateTerminalContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiActivateTerminalLauncherInput

/**
 * [ActivityResultContract] that launches [HipsUiMainActivity] for terminal activation
 */
internal class HipsUiActivateTerminalContract :
    ActivityResultContract<HipsUiActivateTerminalLauncherInput, HipsUiActivateTerminalContractResult>() {

    override fun createIntent(context: Context, input: HipsUiActivateTerminalLauncherInput): Intent =
        Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    // navigation route for activation
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 5005
                )
            )
        }

    /**
     * Only RESULT_OK with a Success or Failed extra gives a non-cancel result. A missing intent, a
     * missing extra or any other type falls to Cancelled, as does every other result code.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiActivateTerminalContractResult =
        if (resultCode == Activity.RESULT_OK) {
            // For Failed, a null error message becomes "undefined" and a null internal context
            // becomes -1, so the Error never carries null for either.
            when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                is HipsUiActivation.Result.Success -> HipsUiActivateTerminalContractResult.Success(
                    HipsResult.Activation(result.hipsActivationResult)
                )
                is HipsUiActivation.Result.Failed -> HipsUiActivateTerminalContractResult.Error(
                    result.hipsException.hipsDeclineErrorCode.reason,
                    result.hipsException.errorMessage ?: "undefined",
                    result.hipsException.internalContext ?: -1
                )
                else -> HipsUiActivateTerminalContractResult.Cancelled
            }
        } else {
            HipsUiActivateTerminalContractResult.Cancelled
        }
}
