/*
 * Lists the states of an offline batch run as a closed set: idle, in progress, success or failure
 * with a result payload, and sync complete.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiOfflineBatch
import com.obdatra.sdk.hips.common.model.HipsOfflineBatchResult

sealed class OfflineBatchResult {
    /**
     * The cases without data are objects, so each is a single shared instance.
     */
    object OfflineBatchInProgress : OfflineBatchResult()
    data class Success(val hipsOfflineBatchResult: HipsOfflineBatchResult) : OfflineBatchResult()
    data class Failure(val resultFailure: HipsUiOfflineBatch.Result.Failed) : OfflineBatchResult()
    object OfflineSyncComplete: OfflineBatchResult()
    object Idle : OfflineBatchResult()
}
