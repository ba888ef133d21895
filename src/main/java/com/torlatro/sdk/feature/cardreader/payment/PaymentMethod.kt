/*
 * Lists the three ways a card can be read for payment.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class PaymentMethod {
    Chip,
    Swipe,
    Contactless,
}
