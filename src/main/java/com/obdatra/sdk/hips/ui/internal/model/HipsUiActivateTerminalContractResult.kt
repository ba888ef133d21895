/*
 * Models the three possible outcomes of a terminal activation flow: Success carrying a
 * HipsResult.Activation, Error with a code, message and integer context, or the singleton
 * Cancelled.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

internal sealed class HipsUiActivateTerminalContractResult {

    internal data class Success(
        val data: HipsResult.Activation,
    ) : HipsUiActivateTerminalContractResult()

    internal data class Error(
        val code: String,
        val message: String,
        val context: Int,
    ) : HipsUiActivateTerminalContractResult()

    internal object Cancelled : HipsUiActivateTerminalContractResult()
}
