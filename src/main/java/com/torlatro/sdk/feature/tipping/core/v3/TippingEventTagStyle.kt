/*
 * Lists tipping style tags as singletons with an integer hexCode and a name from toString; Unknown
 * uses 0xFF, apart from the 0x00 to 0x02 of the named styles.
 */
package com.torlatro.sdk.feature.tipping.core.v3

/**
 * @suppress
 */
sealed class TippingEventTagStyle(val hexCode: Int) : TippingEventTag {
    object Total : TippingEventTagStyle(0x00) {
        override fun toString(): String = "Total"
    }
    object Extra : TippingEventTagStyle(0x01) {
        override fun toString(): String = "Extra"
    }
    object Percent : TippingEventTagStyle(0x02) {
        override fun toString(): String = "Percent"
    }
    object Unknown : TippingEventTagStyle(0xFF) {
        override fun toString(): String = "Unknown"
    }
}
