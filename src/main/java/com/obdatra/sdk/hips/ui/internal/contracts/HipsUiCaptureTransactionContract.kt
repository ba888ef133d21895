/*
 * Launches HipsUiMainActivity to capture a transaction and maps its reply into a contract result.
 * createIntent packs the caller's request with the navigation value for payment, under the same
 * keys the other contracts use. parseResult reads the result extra and returns Transaction, Error
 * or Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf

import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiCaptureTransactionContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiCaptureTransactionLauncherInput

/**
 * [ActivityResultContract] that launches [HipsUiMainActivity] to capture a transaction
 */
internal class HipsUiCaptureTransactionContract :
    ActivityResultContract<HipsUiCaptureTransactionLauncherInput, HipsUiCaptureTransactionContractResult>() {

    override fun createIntent(context: Context, input: HipsUiCaptureTransactionLauncherInput): Intent =
        Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    // navigation route for payment
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 3003
                )
            )
        }

    /**
     * A non-OK result code gives Cancelled without reading the intent. With RESULT_OK, a null
     * intent or an extra that is neither Transaction nor Failed also gives Cancelled.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiCaptureTransactionContractResult =
        if (resultCode == Activity.RESULT_OK) {
            // Failed becomes Error with the decline code's reason, the message or "undefined", and
            // the internal context or -1.
            when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                is HipsUiTransaction.Result.Transaction -> HipsUiCaptureTransactionContractResult.Transaction(
                    HipsResult.Transaction(result.hipsTransactionResult)
                )
                is HipsUiTransaction.Result.Failed -> HipsUiCaptureTransactionContractResult.Error(
                    result.hipsException.hipsDeclineErrorCode.reason,
                    result.hipsException.errorMessage ?: "undefined",
                    result.hipsException.internalContext ?: -1
                )
                else -> HipsUiCaptureTransactionContractResult.Cancelled
            }
        } else {
            HipsUiCaptureTransactionContractResult.Cancelled
        }
}
