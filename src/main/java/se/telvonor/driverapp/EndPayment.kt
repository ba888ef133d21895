/*
 * Closes a trip. It renders printText as one medium-font line and asks digitax for a payment built
 * from the card, tip and extra-amount details plus that print content. It then passes the payment
 * to the taximeter's endTrip and zeroes amount, tariff and status; any exception is recorded under
 * "end".
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.printer.PrintContent

internal class EndPayment(
    private val digitax: taxDigitax,
    private val paymentId: Int,
    private val tip: Double,
    private val cardNumber: String,
    private val expiryDate: String,
    private val authorization: String,
    private val corporateCard: Boolean,
    private val extraAmount: Double,
    private val printText: String,
) {
    suspend operator fun invoke() {
        try {
            val printContent = PrintContent.build {
                withOptions(PrintContent.FontSize.Medium) {
                    textLine(printText)

                }
            }
            val payment = digitax.getPayment(
                paymentId,
                tip,
                cardNumber,
                expiryDate,
                authorization,
                corporateCard,
                printContent,
                extraAmount
            )
            digitax.printlog("endTrip Start")
            digitax.taximeter.endTrip(payment)
            digitax.printlog("endTrip Done")
            // The reset runs only after endTrip returns, so a failed end leaves amount, tariff and
            // status as they were.
            digitax.amount = 0.0
            digitax.tariff = 0
            digitax.status = 0
            digitax.printlog("endTrip reset amount, tariff, etc.")

        } catch (e: Exception) {
            digitax.addError("end", e.message)

        }
    }
}
