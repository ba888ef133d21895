package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.hips.common.model.HipsResult

/**
 * Models the three possible outcomes of an offline batch upload: Success carrying a
 * HipsResult.OfflineBatch, Error with a code, message and integer context, or the singleton
 * Cancelled.
 */
internal sealed class HipsUiOfflineBatchUploadContractResult {

    internal data class Success(
        val data: HipsResult.OfflineBatch,
    ) : HipsUiOfflineBatchUploadContractResult()

    internal data class Error(
        val code: String,
        val message: String,
        val context: Int,
    ) : HipsUiOfflineBatchUploadContractResult()

    internal object Cancelled : HipsUiOfflineBatchUploadContractResult()
}
