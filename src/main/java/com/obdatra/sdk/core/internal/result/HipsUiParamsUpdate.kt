/*
 * Serializable sealed hierarchy for the outcome of a parameters update: each Result holds either
 * the update result or the exception that ended it.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsParamsUpdateResult
import java.io.Serializable

sealed class HipsUiParamsUpdate : Serializable {

    sealed class Result: HipsUiParamsUpdate() {
        data class ParamsUpdate(val hipsParamsUpdateResult: HipsParamsUpdateResult): Result()
        data class Failed(val hipsException: HipsException): Result()
    }

}
