/*
 * Holds nullable card details; only this module can construct instances.
 */
package com.torlatro.sdk.feature.cardreader.payment

class CardInfo internal constructor(
        val cardHolderName: String?,
        val cardLastDigits: String?,
        val cardType: String?
)
