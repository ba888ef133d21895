/*
 * Opens HipsUiMainActivity to update terminal parameters and converts its answer into a
 * terminal-update contract result. The outgoing intent carries the update request and navigation
 * code 5005. The returned extra is expected to be a HipsUiParamsUpdate result rather than a
 * transaction result. A ParamsUpdate becomes Success wrapping HipsResult.ParamsUpdate, Failed
 * becomes Error, and anything else becomes Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.obdatra.sdk.core.internal.result.HipsUiParamsUpdate
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiUpdateTerminalContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiUpdateTerminalLauncherInput

internal class HipsUiUpdateTerminalContract :
    ActivityResultContract<HipsUiUpdateTerminalLauncherInput, HipsUiUpdateTerminalContractResult>() {

    /**
     * Same extra keys as the transaction contracts, so only the navigation value 5005 tells this
     * launch apart.
     */
    override fun createIntent(context: Context, input: HipsUiUpdateTerminalLauncherInput): Intent {
        return Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 5005
                )
            )
        }
    }

    /**
     * A result code other than RESULT_OK, a null intent or an unexpected extra type all fall
     * through to Cancelled. For example, RESULT_OK carrying a HipsUiTransaction result is not
     * matched here and yields Cancelled.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiUpdateTerminalContractResult {
        return when (resultCode) {
            RESULT_OK -> {
                when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                    is HipsUiParamsUpdate.Result.ParamsUpdate ->
                        HipsUiUpdateTerminalContractResult.Success(HipsResult.ParamsUpdate(result.hipsParamsUpdateResult))
                    is HipsUiParamsUpdate.Result.Failed ->
                        HipsUiUpdateTerminalContractResult.Error(
                            result.hipsException.hipsDeclineErrorCode.reason,
                            result.hipsException.errorMessage ?: "undefined",
                            result.hipsException.internalContext ?: -1
                        )
                    else -> HipsUiUpdateTerminalContractResult.Cancelled
                }
            }
            else -> HipsUiUpdateTerminalContractResult.Cancelled
        }
    }
}
