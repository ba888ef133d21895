/*
 * Wraps an EMV chip transaction outcome as the library's success or error Result, both typed on
 * ByteArray and TransactionResponse.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.android.terminal.miura.Result
import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse

sealed class EmvChipResult {
    data class Success(
        val result: Result.Success<ByteArray, TransactionResponse>
    ) : EmvChipResult()

    data class Failure(
        val result: Result.Error<ByteArray, TransactionResponse>
    ) : EmvChipResult()
}
