package com.torlatro.sdk.feature.cardreader.payment

/**
 * Card categories whose toString matches each constant's name.
 */
enum class CardType {
    Debit, Credit, Any;

    override fun toString(): String {
        return when (this) {
            Debit -> "Debit"
            Credit -> "Credit"
            Any -> "Any"
        }
    }
}
