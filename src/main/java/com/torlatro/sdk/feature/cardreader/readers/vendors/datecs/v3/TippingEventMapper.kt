/*
 * Turns the single bytes and the int code reported by the reader into tipping tag enums and
 * TippingEvent values. Each Byte extension compares the byte's Int value with every entry's
 * hexCode in turn and falls back to a catch-all entry when nothing matches. The decoded tags are
 * then handed to toTippingEvent, which chooses the event kind from the int code and passes on only
 * the tags that kind carries.
 */
package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.v3

import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagMethod
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagOptionNumber
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagScreen
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle

/**
 * Byte.toInt() sign-extends, so a byte with its high bit set gives a negative Int and matches only
 * an entry whose hexCode is that same negative value. If two entries shared a hexCode, the first
 * branch listed would win.
 */
internal fun Byte.toTippingEventTagMethod() = when (this.toInt()) {
    TippingEventTagMethod.OnReaderButton.hexCode -> TippingEventTagMethod.OnReaderButton
    TippingEventTagMethod.PositiveButton.hexCode -> TippingEventTagMethod.PositiveButton
    TippingEventTagMethod.NegativeButton.hexCode -> TippingEventTagMethod.NegativeButton
    TippingEventTagMethod.Timeout.hexCode -> TippingEventTagMethod.Timeout
    else -> TippingEventTagMethod.Unknown
}

internal fun Byte.toTippingEventTagError() = when (this.toInt()) {
    TippingEventTagError.TooLow.hexCode -> TippingEventTagError.TooLow
    TippingEventTagError.TooHigh.hexCode -> TippingEventTagError.TooHigh
    else -> TippingEventTagError.Unknown
}

/**
 * Unlike the other mappers, an unmatched byte here falls back to NotSelect rather than an Unknown
 * entry.
 */
internal fun Byte.toTippingEventTagOptionNumber() = when (this.toInt()) {
    TippingEventTagOptionNumber.Option1.hexCode -> TippingEventTagOptionNumber.Option1
    TippingEventTagOptionNumber.Option2.hexCode -> TippingEventTagOptionNumber.Option2
    TippingEventTagOptionNumber.Option3.hexCode -> TippingEventTagOptionNumber.Option3
    else -> TippingEventTagOptionNumber.NotSelect
}

internal fun Byte.toTippingEventTagScreen() = when (this.toInt()) {
    TippingEventTagScreen.PredefinedOptions.hexCode -> TippingEventTagScreen.PredefinedOptions
    TippingEventTagScreen.CustomAmount.hexCode -> TippingEventTagScreen.CustomAmount
    TippingEventTagScreen.TotalAmount.hexCode -> TippingEventTagScreen.TotalAmount
    TippingEventTagScreen.RequestTipping.hexCode -> TippingEventTagScreen.RequestTipping
    else -> TippingEventTagScreen.Unknown
}

internal fun Byte.toTippingEventTagStyle() = when (this.toInt()) {
    TippingEventTagStyle.Total.hexCode -> TippingEventTagStyle.Total
    TippingEventTagStyle.Extra.hexCode -> TippingEventTagStyle.Extra
    TippingEventTagStyle.Percent.hexCode -> TippingEventTagStyle.Percent
    else -> TippingEventTagStyle.Unknown
}

/**
 * The caller decodes all four tags up front, even though each event uses at most two of them. For
 * example, code 2 yields AmountError(error, style) and ignores method and screen. Code 0 yields
 * CustomTipClicked with no tags, and any code outside 0 to 6 yields TippingEvent.Unknown.
 */
internal fun Int.toTippingEvent(
    error: TippingEventTagError,
    style: TippingEventTagStyle,
    method: TippingEventTagMethod,
    screen: TippingEventTagScreen
) = when (this) {
    6 -> TippingEvent.AddTipClicked(method = method)
    2 -> TippingEvent.AmountError(error = error, style = style)
    0 -> TippingEvent.CustomTipClicked
    1 -> TippingEvent.ExtraAmountStyleChanged(style = style)
    4 -> TippingEvent.GoBackClicked(screen = screen, style = style)
    5 -> TippingEvent.PayWithError(error = error, style = style)
    3 -> TippingEvent.TipCleared(screen = screen, style = style)
    else -> TippingEvent.Unknown
}
