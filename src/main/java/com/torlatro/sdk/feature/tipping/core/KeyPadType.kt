/*
 * Enumerates five keypad key kinds: raw, back, double zero, decimal and add.
 */
package com.torlatro.sdk.feature.tipping.core

enum class KeyPadType {
    RAW,
    BACK,
    DOUBLE_ZERO,
    DECIMAL,
    ADD
}
