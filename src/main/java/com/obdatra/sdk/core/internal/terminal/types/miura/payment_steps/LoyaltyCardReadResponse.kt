package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.core.internal.model.HipsException

/**
 * Represents the various outcomes of attempting to read a loyalty card by magnetic swipe.
 */
sealed class LoyaltyCardReadResponse {
    /**
     * The card was successfully read.
     */
    data class CardSwipeOK(val magSwipeSummary: MagSwipeSummary) : LoyaltyCardReadResponse()

    /**
     * The card swipe failed.
     * @property nbrOfRetries The number of retries.
     */
    data class CardSwipeFailed(val nbrOfRetries: Int) : LoyaltyCardReadResponse()

    /**
     * An error occurred during the card swipe.
     * @property hipsException The wrapped exception detailing the failure.
     */
    data class CardSwipeError(val hipsException: HipsException) : LoyaltyCardReadResponse()
}
