/*
 * Swipe verification choice; Auto is resolved by UserInputType.resolvePaymentType.
 */
package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

enum class PaymentMagType {
    Auto,
    Pin,
    Signature,
}
