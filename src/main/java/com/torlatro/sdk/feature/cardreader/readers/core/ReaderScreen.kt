/*
 * Pairs each reader screen with a string id. Each id is different. No lookup from id back to
 * screen is defined here.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

enum class ReaderScreen(val id: String) {
    Hello("v3_idle"),
    PleaseSign("v3_payments_sign"),
    RemoveCard("v3_payments_remove_card"),
    ConfiguringReader("v3_configuring_reader"),
    Approved("v3_payment_approved"),
    ApprovedThankYou("v3_payment_approved_thank_you"),
    ApprovedThankYouWithTip("v3_approved_with_tip"),
    ApprovedRemoveCard("v3_payment_approved_remove_card"),
    PaymentCancelled("v3_payments_cancelled"),
    WaitingForAmount("v3_payments_waiting_for_amount");
}
