/*
 * Models each state a loyalty card read can report: idle, initializing, in progress, swiping, a
 * failed swipe, a successful swipe result, a connection result, or a failure that carries a
 * HipsException.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadResult

sealed class LoyaltyCardReadResult {

    object Idle : LoyaltyCardReadResult()

    object Initializing : LoyaltyCardReadResult()

    object InProgress : LoyaltyCardReadResult()

    object SwipeInProgress : LoyaltyCardReadResult()

    /**
     * Holds the retry count reported with this failed swipe attempt.
     */
    data class SwipeAttemptFailed(val nbrOfRetries: Int) : LoyaltyCardReadResult()

    data class SwipeSuccess(val hipsLoyaltyCardReadResult: HipsLoyaltyCardReadResult) :
        LoyaltyCardReadResult()

    data class OnConnectionResult(val connectionResult: ConnectionResult) :
        LoyaltyCardReadResult()

    data class Failure(val hipsException: HipsException) : LoyaltyCardReadResult()
}
