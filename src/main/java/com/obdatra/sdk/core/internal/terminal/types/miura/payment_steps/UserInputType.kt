/*
 * Picks PIN or signature entry for a swiped payment. Forced Pin and Signature types map directly,
 * while Auto asks the MagSwipeSummary whether a PIN is required and falls back to signature when
 * it is not.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

enum class UserInputType {
    Pin,
    Signature;

    companion object {
        fun resolvePaymentType(
            type: PaymentMagType,
            magSwipeSummary: MagSwipeSummary
        ): UserInputType {
            return when (type) {
                PaymentMagType.Auto -> {
                    if (magSwipeSummary.isPinRequired()) {
                        Pin
                    } else {
                        Signature
                    }
                }

                PaymentMagType.Pin -> Pin
                PaymentMagType.Signature -> Signature
            }
        }
    }
}
