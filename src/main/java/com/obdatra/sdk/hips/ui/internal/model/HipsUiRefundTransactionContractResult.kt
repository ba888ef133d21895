/*
 * Models the three ways a refund transaction launch can end: a transaction result, an error, or
 * cancellation.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

internal sealed class HipsUiRefundTransactionContractResult {
    data class Transaction(val data: HipsResult.Transaction) : HipsUiRefundTransactionContractResult()
    /**
     * The error keeps its code, message and an integer context as given.
     */
    data class Error(val code: String, val message: String, val context: Int) : HipsUiRefundTransactionContractResult()
    object Cancelled : HipsUiRefundTransactionContractResult()
}
