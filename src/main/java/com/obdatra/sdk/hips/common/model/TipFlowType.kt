package com.obdatra.sdk.hips.common.model

/**
 * How the tip is entered on the terminal: TOP flows take the new total (whole units, or cents for
 * TOP_CENTS), ASK flows take the tip itself (whole units, or cents for ASK_CENTS).
 */
enum class TipFlowType {
    TOP,
    TOP_CENTS,
    ASK,
    ASK_CENTS
}
