/*
 * Wraps a non-payment request and its outcome in one serializable type; Result is either a
 * mag-swipe result or a failure.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsNonPaymentMagSwipeResult
import com.obdatra.sdk.hips.common.model.HipsNonPaymentRequest
import java.io.Serializable

sealed class HipsUiNonPayment : Serializable {

    data class Request(
        val hipsNonPaymentRequest: HipsNonPaymentRequest,
    ) : HipsUiNonPayment()

    /**
     * A when over Result needs only MagSwipe and Failed to be exhaustive.
     */
    sealed class Result : HipsUiNonPayment() {

        data class MagSwipe(
            val hipsNonPaymentMagSwipeResult: HipsNonPaymentMagSwipeResult,
        ) : Result()

        data class Failed(
            val hipsException: HipsException,
        ) : Result()
    }
}
