package com.torlatro.sdk.feature.qrc.paypal.ui.payment

/**
 * Marks the PayPal QR code screens that are still experimental; using them needs an opt-in.
 */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class ExperimentalMode
