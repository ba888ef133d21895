package com.torlatro.sdk.feature.cardreader.payment

/**
 * Marks the thank-you display as one of the completing transaction states.
 */
sealed interface ThankYouMessageState : TransactionReaderStates.Completing {
    interface ThankYouMessageShown : ThankYouMessageState
}
