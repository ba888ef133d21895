package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

/**
 * Models the three possible outcomes of a loyalty card read: Success carrying a
 * HipsResult.LoyaltyCardRead, Error with a code, message and integer context, or the singleton
 * Cancelled.
 */
internal sealed class HipsUiLoyaltyCardReadContractResult {

    internal data class Success(
        val data: HipsResult.LoyaltyCardRead,
    ) : HipsUiLoyaltyCardReadContractResult()

    internal data class Error(
        val code: String,
        val message: String,
        val context: Int,
    ) : HipsUiLoyaltyCardReadContractResult()

    internal object Cancelled : HipsUiLoyaltyCardReadContractResult()
}
