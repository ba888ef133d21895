/*
 * Tags the input method of a tipping event: a reader button, the positive or negative button, or a
 * timeout, with consecutive hex codes from 0x00 to 0x03.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagMethod(val hexCode: Int) : TippingEventTag {
    object OnReaderButton : TippingEventTagMethod(0x00) {
        override fun toString(): String = "OnReaderButton"
    }

    object PositiveButton : TippingEventTagMethod(0x01) {
        override fun toString(): String = "PositiveButton"
    }

    object NegativeButton : TippingEventTagMethod(0x02) {
        override fun toString(): String = "NegativeButton"
    }

    object Timeout : TippingEventTagMethod(0x03) {
        override fun toString(): String = "Timeout"
    }

    /**
     * 0xFF marks an unrecognised method and is set apart from the consecutive codes above.
     */
    object Unknown : TippingEventTagMethod(0xFF) {
        override fun toString(): String = "Unknown"
    }
}
