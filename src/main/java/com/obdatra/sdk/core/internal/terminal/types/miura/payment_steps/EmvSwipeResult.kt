/*
 * Holds the outcome of a swipe step: success with an online PIN, success needing a signature, or a
 * failure wrapping a HipsException.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.core.internal.model.HipsException

internal sealed class EmvSwipeResult {
    data class OnlinePinSuccess(
        val magSwipeSummary: MagSwipeSummary,
        val onlinePinSummary: OnlinePinSummary
    ) : EmvSwipeResult()
    /**
     * Unlike OnlinePinSuccess, carries no PIN summary.
     */
    data class SignatureSuccess(
        val magSwipeSummary: MagSwipeSummary
    ) : EmvSwipeResult()
    data class Failure(
        val hipsException: HipsException
    ) : EmvSwipeResult()
}
