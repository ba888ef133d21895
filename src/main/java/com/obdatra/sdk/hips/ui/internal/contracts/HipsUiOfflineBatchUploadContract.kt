/*
 * Launches HipsUiMainActivity to upload an offline batch and maps its reply into a contract
 * result. createIntent packs the caller's request and a navigation value under the shared extra
 * keys. parseResult reads the result extra and returns Success, Error or Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

import com.obdatra.sdk.core.internal.result.HipsUiOfflineBatch
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiOfflineBatchUploadContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiOfflineBatchUploadLauncherInput

internal class HipsUiOfflineBatchUploadContract :
    ActivityResultContract<HipsUiOfflineBatchUploadLauncherInput, HipsUiOfflineBatchUploadContractResult>() {

    override fun createIntent(context: Context, input: HipsUiOfflineBatchUploadLauncherInput): Intent =
        Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 3003
                )
            )
        }

    /**
     * Cancelled covers every non-OK code, a null intent, a missing extra and any extra other than
     * Success or Failed.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiOfflineBatchUploadContractResult =
        if (resultCode == Activity.RESULT_OK) {
            // A Failed result keeps the decline code's reason and swaps a null message for
            // "undefined" and a null internal context for -1.
            when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                is HipsUiOfflineBatch.Result.Success -> HipsUiOfflineBatchUploadContractResult.Success(
                    HipsResult.OfflineBatch(result.hipsOfflineBatchResult)
                )
                is HipsUiOfflineBatch.Result.Failed -> HipsUiOfflineBatchUploadContractResult.Error(
                    result.hipsException.hipsDeclineErrorCode.reason,
                    result.hipsException.errorMessage ?: "undefined",
                    result.hipsException.internalContext ?: -1
                )
                else -> HipsUiOfflineBatchUploadContractResult.Cancelled
            }
        } else {
            HipsUiOfflineBatchUploadContractResult.Cancelled
        }
}
