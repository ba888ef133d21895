/*
 * Pairs a card type with a number of installments under its own identifier.
 */
package com.torlatro.sdk.feature.cardreader.payment

import java.util.UUID

/**
 * Installment option
 */
class InstallmentOption(
    /**
     * Option identifier
     */
    val id: UUID,
    /**
     * Option card type
     */
    val cardType: CardType,
    /**
     * Installments
     */
    val installments: Int
) {

    /**
     * Generates a random UUID, so two options built with equal arguments still get different ids.
     */
    internal constructor(cardType: CardType, installments: Int) :
        this(UUID.randomUUID(), cardType, installments)

    override fun toString() = "InstallmentOption($cardType, $installments)"
}
