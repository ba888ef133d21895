/*
 * A closed set of tipping events. Each event is either a singleton or a class that carries the
 * tags describing it, and its toString prints the event name followed by its tag values in
 * brackets. The EventId companion lists a separate integer id for every event except Unknown; the
 * event types themselves do not hold these ids.
 */
package com.torlatro.sdk.feature.tipping.core.v3

sealed interface TippingEvent {
    object Unknown : TippingEvent {
        override fun toString(): String = "Unknown"
    }

    class AmountError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent {
        /**
         * Relies on each tag's own toString; for example, an error of TippingEventTagError.TooLow
         * prints as TooLow inside the brackets.
         */
        override fun toString(): String = "AmountError[$error, $style]"
    }

    class ExtraAmountStyleChanged(val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "ExtraAmountStyleChanged[$style]"
    }

    object CustomTipClicked : TippingEvent {
        override fun toString(): String = "CustomTipClicked"
    }

    class TipCleared(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "TipCleared[$screen, $style]"
    }

    class GoBackClicked(val screen: TippingEventTagScreen, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "GoBackClicked[$screen, $style]"
    }

    class PayWithError(val error: TippingEventTagError, val style: TippingEventTagStyle) : TippingEvent {
        override fun toString(): String = "PayWithError[$error, $style]"
    }

    class AddTipClicked(val method: TippingEventTagMethod) : TippingEvent {
        override fun toString(): String = "AddTipClicked[$method]"
    }

    /**
     * The ids run from 0x00 to 0x06 with no gaps, and no value is reserved for Unknown.
     */
    companion object EventId {
        internal const val CUSTOM_TIP_CLICKED = 0x00

        internal const val EXTRA_AMOUNT_STYLE_CHANGED = 0x01

        internal const val AMOUNT_ERROR = 0x02

        internal const val TIP_CLEARED = 0x03
        internal const val GO_BACK_CLICKED = 0x04

        internal const val PAY_WITH_ERROR = 0x05
        internal const val ADD_TIP_CLICKED = 0x06
    }
}
