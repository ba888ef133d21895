/*
 * Tags which of three tip options was chosen, using zero-based hex codes, so Option1 is 0x00 and
 * Option3 is 0x02.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed class TippingEventTagOptionNumber(val hexCode: Int) : TippingEventTag {
    object Option1 : TippingEventTagOptionNumber(0x00) {
        override fun toString(): String = "Option1"
    }

    object Option2 : TippingEventTagOptionNumber(0x01) {
        override fun toString(): String = "Option2"
    }

    object Option3 : TippingEventTagOptionNumber(0x02) {
        override fun toString(): String = "Option3"
    }

    /**
     * NotSelect uses 0xFF, the same code the other tag types give to Unknown.
     */
    object NotSelect : TippingEventTagOptionNumber(0xFF) {
        override fun toString(): String = "NotSelect"
    }
}
