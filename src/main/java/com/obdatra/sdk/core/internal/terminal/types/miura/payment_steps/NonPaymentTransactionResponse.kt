/*
 * Sealed result of a non-payment card swipe: success carrying a swipe summary, failure carrying a
 * retry count, or an error wrapping an exception.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

import com.obdatra.sdk.core.internal.model.HipsException

internal sealed class NonPaymentTransactionResponse {
    data class CardSwipeOK(val magSwipeSummary: MagSwipeSummary) : NonPaymentTransactionResponse()
    data class CardSwipeFailed(val nbrOfRetries: Int) : NonPaymentTransactionResponse()
    data class CardSwipeError(val hipsException: HipsException) : NonPaymentTransactionResponse()
}
