package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone

import com.torlatro.sdk.feature.cardreader.payment.CardPaymentApp

/**
 * A payment application on the card, as the reader lists it: its index in the reader's list, its
 * name, and its priority (lower first).
 */
internal class DatecsCardPaymentApp(
    override val id: Int,
    override val name: String,
    val priority: Int,
) : CardPaymentApp
