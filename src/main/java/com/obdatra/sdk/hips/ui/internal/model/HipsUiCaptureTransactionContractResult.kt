package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

/**
 * Models the three possible outcomes of capturing a transaction: Transaction carrying a
 * HipsResult.Transaction, Error with a code, message and integer context, or the singleton
 * Cancelled.
 */
internal sealed class HipsUiCaptureTransactionContractResult {

    internal data class Transaction(
        val data: HipsResult.Transaction,
    ) : HipsUiCaptureTransactionContractResult()

    internal data class Error(
        val code: String,
        val message: String,
        val context: Int,
    ) : HipsUiCaptureTransactionContractResult()

    internal object Cancelled : HipsUiCaptureTransactionContractResult()
}
