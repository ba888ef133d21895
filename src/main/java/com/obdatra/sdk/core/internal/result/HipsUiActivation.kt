/*
 * Serializable activation outcome with exactly two cases under Result: Success wraps the
 * activation result, Failed wraps a HipsException, so matching stays exhaustive.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsActivationResult
import java.io.Serializable

sealed class HipsUiActivation : Serializable {

    sealed class Result : HipsUiActivation() {
        data class Success(val hipsActivationResult: HipsActivationResult) : Result()
        data class Failed(val hipsException: HipsException) : Result()
    }

}
