/*
 * Carries whether a tip was confirmed, plus an optional error.
 */
package com.obdatra.sdk.core.internal.model

internal data class AskForTipResult(val didConfirmTip: Boolean, val error: HipsException?)
