/*
 * Serializable loyalty-card-read type holding a Request case beside Result cases, so one sealed
 * hierarchy matches both the request and its possible outcomes.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadRequest
import com.obdatra.sdk.hips.common.model.HipsLoyaltyCardReadResult
import java.io.Serializable

sealed class HipsUiLoyaltyCardRead : Serializable {
    data class Request(
        val hipsLoyaltyCardReadRequest: HipsLoyaltyCardReadRequest
    ) : HipsUiLoyaltyCardRead()

    sealed class Result : HipsUiLoyaltyCardRead() {
        /**
         * The only successful read case is a magnetic swipe.
         */
        data class MagSwipe(val hipsLoyaltyCardReadResult: HipsLoyaltyCardReadResult) : Result()
        data class Failed(val hipsException: HipsException) : Result()
    }
}
