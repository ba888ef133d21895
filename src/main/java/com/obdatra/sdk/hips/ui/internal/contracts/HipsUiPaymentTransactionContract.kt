/*
 * Launches HipsUiMainActivity for a payment transaction and turns its reply into a typed contract
 * result. createIntent packs the caller's request together with the navigation code 1001 into the
 * intent extras. When the activity finishes, parseResult reads the serialized result extra back. A
 * transaction result is wrapped into HipsResult.Transaction, a failure is flattened into decline
 * reason, message and internal context, and anything else is reported as cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.contracts

import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.os.bundleOf
import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsResult
import com.obdatra.sdk.hips.ui.internal.HipsUiMainActivity
import com.obdatra.sdk.hips.ui.internal.model.HipsUiPaymentTransactionContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiPaymentTransactionLauncherInput

internal class HipsUiPaymentTransactionContract :
    ActivityResultContract<HipsUiPaymentTransactionLauncherInput, HipsUiPaymentTransactionContractResult>() {

    /**
     * Request and navigation code travel in one bundle; the refund and terminal-update contracts
     * use the same keys with 3003 and 5005.
     */
    override fun createIntent(context: Context, input: HipsUiPaymentTransactionLauncherInput): Intent {
        return Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 1001
                )
            )
        }
    }

    /**
     * RESULT_OK alone is not enough, because the intent must also hold a result extra of one of
     * the two matched types. For example, RESULT_OK with a null intent gives Cancelled, and so
     * does any other result code even when a valid Transaction extra is present.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiPaymentTransactionContractResult {
        return when (resultCode) {
            RESULT_OK -> {
                when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                    is HipsUiTransaction.Result.Transaction ->
                        HipsUiPaymentTransactionContractResult.Transaction(HipsResult.Transaction(result.hipsTransactionResult))
                    is HipsUiTransaction.Result.Failed ->
                        HipsUiPaymentTransactionContractResult.Error(
                            result.hipsException.hipsDeclineErrorCode.reason,
                            result.hipsException.errorMessage ?: "undefined",
                            result.hipsException.internalContext ?: -1
                        )
                    else -> HipsUiPaymentTransactionContractResult.Cancelled
                }
            }
            else -> HipsUiPaymentTransactionContractResult.Cancelled
        }
    }
}
