/*
 * Serializable sealed hierarchy for a transaction: a Request carries the transaction request, and
 * a Result carries either the transaction result or the exception, so an exhaustive when must
 * cover all three cases.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.common.model.HipsTransactionResult
import java.io.Serializable

sealed class HipsUiTransaction : Serializable {

    data class Request(val hipsTransactionRequest: HipsTransactionRequest) : HipsUiTransaction()

    sealed class Result() : HipsUiTransaction() {
        data class Transaction(val hipsTransactionResult: HipsTransactionResult) : Result()
        data class Failed(val hipsException: HipsException) : Result()
    }
}
