/*
 * Lists the states a non-payment mag-swipe can report: idle, initializing, in progress, swiping, a
 * failed attempt, success, a connection result or failure; unlike HipsUiNonPayment it is not
 * Serializable.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsNonPaymentMagSwipeResult

sealed class NonPaymenMagSwipeResult {
    /**
     * These states are singleton objects, so equality checks on them compare by identity.
     */
    object Idle : NonPaymenMagSwipeResult()
    object Initializing : NonPaymenMagSwipeResult()
    object InProgress : NonPaymenMagSwipeResult()
    object SwipeInProgress : NonPaymenMagSwipeResult()

    data class SwipeAttemptFailed(
        val nbrOfRetries: Int,
    ) : NonPaymenMagSwipeResult()

    data class SwipeSuccess(
        val hipsNonPaymentMagSwipeResult: HipsNonPaymentMagSwipeResult,
    ) : NonPaymenMagSwipeResult()

    data class OnConnectionResult(
        val connectionResult: ConnectionResult,
    ) : NonPaymenMagSwipeResult()

    data class Failure(
        val hipsException: HipsException,
    ) : NonPaymenMagSwipeResult()
}
