/*
 * Serializable offline-batch outcome with exactly two cases under Result: Success wraps the batch
 * result, Failed wraps a HipsException, so matching stays exhaustive.
 */
package com.obdatra.sdk.core.internal.result

import com.obdatra.sdk.core.internal.model.HipsException
import com.obdatra.sdk.hips.common.model.HipsOfflineBatchResult
import java.io.Serializable

sealed class HipsUiOfflineBatch : Serializable {

    sealed class Result : HipsUiOfflineBatch() {
        data class Success(val hipsOfflineBatchResult: HipsOfflineBatchResult) : Result()
        data class Failed(val hipsException: HipsException) : Result()
    }

}
