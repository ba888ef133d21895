/*
 * Models the three ways a payment transaction launch can end: a transaction result, an error, or
 * cancellation by the user.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

internal sealed class HipsUiPaymentTransactionContractResult {
    data class Transaction(val data: HipsResult.Transaction) : HipsUiPaymentTransactionContractResult()
    /**
     * The error keeps its code, message and an integer context as given.
     */
    data class Error(val code: String, val message: String, val context: Int) : HipsUiPaymentTransactionContractResult()
    object Cancelled : HipsUiPaymentTransactionContractResult()
}
