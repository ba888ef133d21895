/*
 * Wraps a payment request with its currency, terminal settings, tip result and optional SCA
 * payment id, deriving amount fields at construction.
 */
package com.obdatra.sdk.core.internal.model

import com.obdatra.sdk.hips.common.model.HipsTransactionRequest
import com.obdatra.sdk.hips.core.model.TipResult

// This class contains information for making hips request
data class PaymentBundle(val hipsPaymentRequest: HipsTransactionRequest.Payment,
                         val currency: Currency,
                         val terminalSettings: TerminalSettings,
                         val tipResult: TipResult,
                         val scaOriginalPaymentId: String?) {
    val netAmount: Int = hipsPaymentRequest.amountInCents
    val cashbackAmount: Int = hipsPaymentRequest.cashbackInCents
    val vatAmount: Int = hipsPaymentRequest.vatInCents
    val tipAmount: Int = tipResult.tipInCents
    /**
     * Gross adds net, tip and cashback but not VAT, e.g. 1000 + 150 + 200 = 1350 cents.
     */
    val grossAmount = netAmount + tipAmount + cashbackAmount
}
