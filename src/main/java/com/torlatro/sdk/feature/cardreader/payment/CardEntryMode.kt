/*
 * Names the three ways a card can be read.
 */
package com.torlatro.sdk.feature.cardreader.payment

enum class CardEntryMode {
    Contactless, Chip, Magstripe
}
