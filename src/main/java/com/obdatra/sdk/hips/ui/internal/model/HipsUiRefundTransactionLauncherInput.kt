/*
 * Input for the refund transaction launcher, built only from a refund request.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

/**
 * The private constructor stops callers passing an arbitrary HipsUiTransaction.Request, so it
 * always wraps a refund.
 */
class HipsUiRefundTransactionLauncherInput private constructor(
    val request: HipsUiTransaction.Request
) {

    constructor(
        request: HipsTransactionRequest.Refund
    ) : this(
        HipsUiTransaction.Request(request)
    )
}
