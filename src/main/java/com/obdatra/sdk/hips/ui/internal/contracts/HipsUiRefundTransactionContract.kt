/*
 * Starts HipsUiMainActivity for a refund and maps the returned extra to a refund contract result.
 * createIntent sends the refund request along with navigation code 3003. parseResult decodes the
 * result key written back by the activity into Transaction, Error or Cancelled. The mapping
 * mirrors the payment contract, differing only in its input and output types.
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
import com.obdatra.sdk.hips.ui.internal.model.HipsUiRefundTransactionContractResult
import com.obdatra.sdk.hips.ui.internal.model.HipsUiRefundTransactionLauncherInput

internal class HipsUiRefundTransactionContract :
    ActivityResultContract<HipsUiRefundTransactionLauncherInput, HipsUiRefundTransactionContractResult>() {

    /**
     * The refund request is stored under the shared request key, and 3003 under the navigation
     * key, selects the refund flow's screen code.
     */
    override fun createIntent(context: Context, input: HipsUiRefundTransactionLauncherInput): Intent {
        return Intent(context, HipsUiMainActivity::class.java).apply {
            putExtras(
                bundleOf(
                    "com.obdatra.sdk.hips.ui.internal:request" to input.request,
                    "com.obdatra.sdk.hips.ui.internal:navigation" to 3003
                )
            )
        }
    }

    /**
     * Cancelled covers three cases: a result code other than RESULT_OK, a missing intent, and an
     * extra that is neither Transaction nor Failed. Only a Failed extra produces Error, and only a
     * Transaction extra produces Transaction.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): HipsUiRefundTransactionContractResult {
        return when (resultCode) {
            RESULT_OK -> {
                when (val result = intent?.getSerializableExtra("com.obdatra.sdk.hips.ui.internal:result")) {
                    is HipsUiTransaction.Result.Transaction ->
                        HipsUiRefundTransactionContractResult.Transaction(HipsResult.Transaction(result.hipsTransactionResult))
                    is HipsUiTransaction.Result.Failed ->
                        HipsUiRefundTransactionContractResult.Error(
                            result.hipsException.hipsDeclineErrorCode.reason,
                            result.hipsException.errorMessage ?: "undefined",
                            result.hipsException.internalContext ?: -1
                        )
                    else -> HipsUiRefundTransactionContractResult.Cancelled
                }
            }
            else -> HipsUiRefundTransactionContractResult.Cancelled
        }
    }
}
