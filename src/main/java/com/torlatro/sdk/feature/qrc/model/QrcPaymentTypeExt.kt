/*
 * Maps between QrcPaymentType and the PaymentType enum in both directions.
 */
@file:JvmName("QrcPaymentTypeKt")

package com.torlatro.sdk.feature.qrc.model

import com.torlatro.android.entities.PaymentType

fun QrcPaymentType.toPaymentType(): PaymentType = when (this) {
    QrcPaymentType.PayPal -> PaymentType.PAYPAL
    QrcPaymentType.Venmo -> PaymentType.VENMO
    QrcPaymentType.Klarna -> PaymentType.KLARNA
}

/**
 * Matching ignores case on both sides, and null or a string equal to none of the three values
 * falls back to PayPal rather than failing.
 */
fun String?.toQrcPaymentType(): QrcPaymentType = when (this?.lowercase()) {
    PaymentType.VENMO.value.lowercase() -> QrcPaymentType.Venmo
    PaymentType.KLARNA.value.lowercase() -> QrcPaymentType.Klarna
    PaymentType.PAYPAL.value.lowercase() -> QrcPaymentType.PayPal
    else -> QrcPaymentType.PayPal
}
