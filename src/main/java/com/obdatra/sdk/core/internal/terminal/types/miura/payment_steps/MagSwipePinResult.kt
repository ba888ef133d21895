package com.obdatra.sdk.core.internal.terminal.types.miura.payment_steps

/**
 * This is the result of a PIN-required magnetic swipe.
 * @property magSwipeSummary is the common summary for all mag swipes.
 * @property onlinePinSummary is the PIN result from the terminal.
 */
internal data class MagSwipePinResult(
    val magSwipeSummary: MagSwipeSummary,
    val onlinePinSummary: OnlinePinSummary,
)
