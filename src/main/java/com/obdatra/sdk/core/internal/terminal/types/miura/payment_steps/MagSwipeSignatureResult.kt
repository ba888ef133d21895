package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

/**
 * This is the result of a Signature-required magnetic swipe.
 * @property magSwipeSummary is the common summary for all mag swipes.
 * @property signature is the signature details from the terminal.
 */
internal data class MagSwipeSignatureResult(
    val magSwipeSummary: MagSwipeSummary,
    val signature: SignatureSummary,
)
