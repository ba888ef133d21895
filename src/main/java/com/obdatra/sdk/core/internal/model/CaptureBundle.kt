/*
 * Bundles a capture request with terminal settings and amounts, deriving totals.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

internal data class CaptureBundle(
    val hipsCaptureRequest: HipsTransactionRequest.Capture,
    val terminalSettings: TerminalSettings,
    val currency: String,
    val cashbackAmount: Int,
    val vatAmount: Int,
    val tipAmount: Int,
    val netAmount: Int
) {
    /**
     * Net plus tip, e.g. 1000 + 150 gives 1150; cashback and VAT are excluded.
     */
    val grossAmount: Int = netAmount + tipAmount
    val captureAmount = hipsCaptureRequest.amountInCents
}
