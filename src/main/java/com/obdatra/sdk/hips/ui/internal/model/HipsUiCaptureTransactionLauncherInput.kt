/*
 * Holds the request that is passed in to start a capture transaction flow.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

class HipsUiCaptureTransactionLauncherInput private constructor(
    val request: HipsUiTransaction.Request,
) {

    /**
     * Only a Capture request is accepted here, so this input never holds another
     * HipsTransactionRequest kind; it is wrapped into a HipsUiTransaction.Request.
     */
    internal constructor(
        request: HipsTransactionRequest.Capture,
    ) : this(
        request = HipsUiTransaction.Request(
            hipsTransactionRequest = request,
        )
    )
}
