package com.torlatro.android.entities

/**
 * The wallet schemes the QR-code payments take; value is the scheme's name in the merchant's
 * transaction configuration.
 */
enum class PaymentType(val value: String) {
    PAYPAL("PAYPAL"),
    VENMO("VENMO"),
    KLARNA("KLARNA"),
}
