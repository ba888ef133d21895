/*
 * Models how a trip is paid: a sealed hierarchy of cash, credit card, prepaid badge and no-pay,
 * each carrying a tip, extra items and receipt footer text. The factory in the companion object
 * turns a TripDetail payment type and card fields into a subclass. Card data is checked when a
 * CreditCard is built, so the factory and the four-digit builder can both throw
 * IllegalArgumentException.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.printer.PrintContent

sealed class Payment(
    val tip: Price,
    val extras: List<ExtraItem>,
    val receiptFooter: String
) {

    /**
     * The when needs no else branch because Payment is sealed and every subclass is listed, so
     * adding a subclass makes this fail to compile until it is handled.
     */
    fun asString() = when (this) {
        is Cash -> "Cash"
        is PrepaidBadge -> "Invoice"
        is CreditCard -> "CreditCard"
        is NoPay -> "NoPay"
    }

    class Cash(tip: Price = Price.ZERO, extras: List<ExtraItem> = listOf(), footerText: String = "") : Payment(tip, extras, footerText)

    class CreditCard(val cardNumber: String, val expiryDate: String, val authorization: String, val corporateCard: Boolean, val receiptContent: PrintContent? = null, tip: Price = Price.ZERO, extras: List<ExtraItem> = listOf(), footerText: String = "") : Payment(tip, extras, footerText) {
        init {
            // Any letter other than uppercase 'X' is rejected, so lowercase 'x' also throws.
            // Digits and other non-letter characters pass this check.
            if (!cardNumber.filter { char -> char.isLetter() && char != 'X' }.isNullOrEmpty()) {
                throw IllegalArgumentException("Invalid creditcard number format. Only digits and 'X' is allowed.")
            }

            // This runs after the character check, so a 15-character all-digit string still throws
            // here.
            if (this.cardNumber.length != 16) {
                throw IllegalArgumentException("Creditcard number need to be of size 16. Creditcard: $cardNumber")
            }
        }

        companion object {
            @Throws(IllegalArgumentException::class)
            fun createFromLastFourDigits(lastFourDigits: String, corporateCard: Boolean, receiptContent: PrintContent? = null, tip: Price = Price.ZERO, extras: List<ExtraItem> = listOf(), footerText: String = ""): CreditCard {
                // The padded number must come out at exactly 16 characters to pass the CreditCard
                // init checks, which needs exactly four characters here.
                if (lastFourDigits.length != 4) {
                    throw IllegalArgumentException("Last 4 digit string need to be of lenght 4")
                }

                return CreditCard("111111111111$lastFourDigits", "0808", "", corporateCard, receiptContent, tip, extras, footerText)
            }
        }
    }

    class PrepaidBadge(tip: Price = Price.ZERO, extras: List<ExtraItem> = listOf(), footerText: String = "") : Payment(tip, extras, footerText)

    // Dont include tip in NoPay
    class NoPay(extras: List<ExtraItem> = listOf(), footerText: String = "") : Payment(Price.ZERO, extras, footerText)

    companion object {
        @Throws(IllegalArgumentException::class)
        fun from(type: TripDetail.PaymentType, creditCardNumber: String, expiryDate: String, authorization: String): Payment {
            // CreditCard may throw from its init checks. Cash and PrepaidBadge ignore the card
            // arguments and get a zero tip and no extras.
            return when (type) {
                TripDetail.PaymentType.Cash -> Cash()
                TripDetail.PaymentType.CorporateCreditCard -> CreditCard(creditCardNumber, expiryDate, authorization, true)
                TripDetail.PaymentType.CommercialCreditCard -> CreditCard(creditCardNumber, expiryDate, authorization, false)
                TripDetail.PaymentType.PrepaidBadge -> PrepaidBadge()
            }
        }
    }
}
