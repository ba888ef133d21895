/*
 * Input for the payment transaction launcher, built only from a payment request.
 */
package com.obdatra.sdk.hips.ui.internal.model

import com.obdatra.sdk.core.internal.result.HipsUiTransaction
import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

/**
 * The private constructor stops callers passing an arbitrary HipsUiTransaction.Request, so it
 * always wraps a payment.
 */
class HipsUiPaymentTransactionLauncherInput private constructor(
    val request: HipsUiTransaction.Request
) {

    constructor(
        request: HipsTransactionRequest.Payment,
    ) : this(
        HipsUiTransaction.Request(request)
    )
}
