/*
 * Holds the request that is passed in to start an offline batch upload.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

class HipsUiOfflineBatchUploadLauncherInput private constructor(
    val request: HipsUiTransaction.Request,
) {

    /**
     * Takes no arguments: the request is always HipsTransactionRequest.OfflineBatch, wrapped in
     * the same HipsUiTransaction.Request type that the capture input uses.
     */
    internal constructor() : this(
        request = HipsUiTransaction.Request(
            hipsTransactionRequest = HipsTransactionRequest.OfflineBatch,
        )
    )
}
