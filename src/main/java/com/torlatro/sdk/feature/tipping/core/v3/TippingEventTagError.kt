/*
 * Error tags with fixed hex codes: TooHigh is 0x00 and TooLow is 0x01, while Unknown takes 0xFF,
 * apart from the other codes.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagError(val hexCode: Int) : TippingEventTag {
    object TooLow : TippingEventTagError(0x01) {
        override fun toString(): String = "TooLow"
    }

    object TooHigh : TippingEventTagError(0x00) {
        override fun toString(): String = "TooHigh"
    }

    object Unknown : TippingEventTagError(0xFF) {
        override fun toString(): String = "Unknown"
    }
}
