/*
 * Models how a terminal update launch can end: success, an error, or cancellation.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

internal sealed class HipsUiUpdateTerminalContractResult {
    /**
     * Success carries a HipsResult.ParamsUpdate rather than a transaction, unlike the payment and
     * refund results.
     */
    data class Success(val data: HipsResult.ParamsUpdate) : HipsUiUpdateTerminalContractResult()
    data class Error(val code: String, val message: String, val context: Int) : HipsUiUpdateTerminalContractResult()
    object Cancelled : HipsUiUpdateTerminalContractResult()
}
