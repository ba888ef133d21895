/*
 * Lists the tipping screens an event can be tagged with as singletons, each with an integer
 * hexCode and a toString that returns its name.
 */
package com.torlatro.sdk.feature.tipping.core.v3

/**
 * @suppress
 */
sealed class TippingEventTagScreen(val hexCode: Int) : TippingEventTag {
    object PredefinedOptions : TippingEventTagScreen(0x00) {
        override fun toString(): String = "PredefinedOptions"
    }
    object CustomAmount : TippingEventTagScreen(0x01) {
        override fun toString(): String = "CustomAmount"
    }
    object TotalAmount : TippingEventTagScreen(0x02) {
        override fun toString(): String = "TotalAmount"
    }
    object RequestTipping : TippingEventTagScreen(0x03) {
        override fun toString(): String = "RequestTipping"
    }
    /**
     * Unknown takes 0xFF, apart from the 0x00 to 0x03 run used by the named screens.
     */
    object Unknown : TippingEventTagScreen(0xFF) {
        override fun toString(): String = "Unknown"
    }
}
