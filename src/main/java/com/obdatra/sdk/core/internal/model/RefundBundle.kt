/*
 * Holds a refund request together with the terminal settings, currency and integer amounts that
 * accompany it.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.hips.common.model.HipsTransactionRequest

internal data class RefundBundle(
    val hipsRefundRequest: HipsTransactionRequest.Refund,
    val terminalSettings: TerminalSettings,
    val currency: String,
    val vatAmount: Int,
    val amount: Int,
)
