/*
 * Holds a finished tip's gratuity amount together with its method, screen, style and option tags.
 */
package com.torlatro.sdk.feature.tipping.core.v3

class TippingCompletedEvent(
    val gratuityAmount: Long,
    val method: TippingEventTagMethod,
    val screen: TippingEventTagScreen,
    val style: TippingEventTagStyle,
    val optionNumber: TippingEventTagOptionNumber,
)
