/*
 * Builds the ordered taximeter requests that send a payment's tip, extras and payment mode, and
 * the printer requests that carry its receipt text. Every price goes through the delegate to
 * become the taximeter's UInt32 form, and the printed labels come from the delegate's localized
 * strings. createSetPaymentRequests sends a zero extras value before the real total.
 * createPrintWithPaymentRequests joins any card receipt bytes with an extras block and a footer,
 * and resets the spooler before preparing the print. Extras and footer lines are laid out to a
 * fixed width of 24 characters.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.PrintingText
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.TaximeterLocalization
import com.landavik.digitax.core.model.Currency
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.util.Base64
import java.math.BigDecimal
import java.util.Locale

class DigitaxPaymentHelper(private val delegate: Delegate) {

    /**
     * Supplies what the helper does not compute itself: the VAT-extras support flag, localized
     * receipt strings and price conversion.
     */
    interface Delegate {
        suspend fun isExtrasWithVATSupported(): Boolean
        suspend fun getTaximeterStrings(): TaximeterLocalization
        suspend fun normalizeToDigitaxDecimalDigits(price: Price): UInt32
    }

    // Converts a price to the taximeter's decimal representation via the delegate
    private suspend fun normalizeToDigitaxDecimalDigits(price: Price): UInt32 =
        delegate.normalizeToDigitaxDecimalDigits(price)

    /**
     * The list order is the send order: tip (added only when above zero), extras cleared to zero,
     * extras total, then payment mode. A zero or negative tip adds no request.
     */
    suspend fun createSetPaymentRequests(payment: Payment): List<Request> {
        val requests = mutableListOf<Request>()

        // Set tip if any
        if (payment.tip.amount > BigDecimal.ZERO)
            requests += TaximeterRequests.SetTips(normalizeToDigitaxDecimalDigits(payment.tip))

        // Temporarily set extra to zero before setting the extras
        requests += createDisplayExtrasRequest(listOf())

        // Set extras
        requests += createSetExtrasRequest(payment.extras)

        // Payment
        if (payment is Payment.CreditCard) {
            // Replace any 'X' with '1' in the card number
            val cardNumber = payment.cardNumber.replace('X', '1')
            requests += TaximeterRequests.setPaymentModeCreditCard(cardNumber, payment.expiryDate)
        } else {
            // Non-card payments map to Swedish payment-type codes. Any Payment subtype not listed
            // here throws instead of sending a default type.
            val ptype = when (payment) {
                is Payment.Cash -> SwedishRequests.SetPaymentType.PaymentType.Cash
                is Payment.PrepaidBadge -> SwedishRequests.SetPaymentType.PaymentType.Invoice
                is Payment.NoPay -> SwedishRequests.SetPaymentType.PaymentType.NoShow
                else -> throw TaximeterAPIException("Should never happen!! Wrong payment type: $payment")
            }
            requests += SwedishRequests.SetPaymentType(0, ptype.toByte())
        }
        return requests
    }

    /**
     * Sums all extra prices. The limit check uses toInt(), which drops the fraction, so 99999.50
     * passes while 100000 throws. An empty list sums to Price.ZERO, which is how the call before
     * the real extras sends a zero value.
     */
    suspend fun createDisplayExtrasRequest(extras: List<ExtraItem>): Request {
        var total = Price.ZERO
        for (e in extras) total += e.price

        if (total.amount.toInt() > 99999)
            throw TaximeterAPIException("Total extras is too big, max is 99999")
        else
            return TaximeterRequests.SetExtra(
                normalizeToDigitaxDecimalDigits(total), 5
            )
    }


    /**
     * Always takes the plain-total path, so the VAT-split request below is not chosen here.
     */
    suspend fun createSetExtrasRequest(extras: List<ExtraItem>): Request {
        return createSetExtrasWithoutVatRequest(extras)
    }

    suspend fun createSetExtrasWithoutVatRequest(extras: List<ExtraItem>): Request {
        var total = Price.ZERO
        for (e in extras) total += e.price

        if (total.amount.toInt() > 99999)
            throw TaximeterAPIException("Total extras is too big, max is 99999")
        else
            return TaximeterRequests.SetExtra(
                normalizeToDigitaxDecimalDigits(total), 5
            )
    }

    /**
     * Sorts each extra into one of six buckets by rate (0, 6 or 25) and by addToSalary. Any other
     * rate throws before a request is built.
     */
    suspend fun createSetExtrasWithVatRequest(extras: List<ExtraItem>): Request {
        var vat_0_add_to_salary = Price.ZERO
        var vat_6_add_to_salary = Price.ZERO
        var vat_25_add_to_salary = Price.ZERO
        var vat_0_not_add_to_salary = Price.ZERO
        var vat_6_not_add_to_salary = Price.ZERO
        var vat_25_not_add_to_salary = Price.ZERO

        for (e in extras) {
            when (e.vatPercent) {
                0 -> if (e.addToSalary) vat_0_add_to_salary += e.price
                     else vat_0_not_add_to_salary += e.price
                6 -> if (e.addToSalary) vat_6_add_to_salary += e.price
                     else vat_6_not_add_to_salary += e.price
                25 -> if (e.addToSalary) vat_25_add_to_salary += e.price
                     else vat_25_not_add_to_salary += e.price
                else -> throw TaximeterAPIException(
                    "Invalid VAT, only " +
                        " 0%, 6%, 12% and 25% supported by swedish Digitax")
            }
        }

        // Argument order per salary group is the 6, zero slot, 25, 0 bucket. The two UInt32(0)
        // slots always carry zero.
        return SwedishRequests.SetExtendedExtrasWithVat(
            0,
            normalizeToDigitaxDecimalDigits(vat_6_add_to_salary),
            UInt32(0),
            normalizeToDigitaxDecimalDigits(vat_25_add_to_salary),
            normalizeToDigitaxDecimalDigits(vat_0_add_to_salary),
            normalizeToDigitaxDecimalDigits(vat_6_not_add_to_salary),
            UInt32(0),
            normalizeToDigitaxDecimalDigits(vat_25_not_add_to_salary),
            normalizeToDigitaxDecimalDigits(vat_0_not_add_to_salary),
        )
    }


    /**
     * Credit-card receipt content, when present, is rendered to bytes first. The extras block and
     * footer are then appended, so they print after it.
     */
    suspend fun createPrintWithPaymentRequests(
        payment: Payment, currency: Currency = Currency.SWEDEN
    ): List<Request> {

        val prds = mutableListOf<Byte>()

        if (payment is Payment.CreditCard) {
            payment.receiptContent?.apply {
                val contentProcessor = DigitaxPrintContentProcessor()
                this.process(contentProcessor)
                prds.addAll(contentProcessor.data)
            }
        }

        // Starts the appended block in normal single-height characters, before the extras and
        // footer text are added.
        val paymentFooterAndExtras = PrintingText {
            setNormalCharSingleHeight()
        }
        paymentFooterAndExtras.add(createExtrasPrintingText(payment.extras, currency))
        paymentFooterAndExtras.add(createPaymentFooterText(payment.receiptFooter))
        prds.addAll(paymentFooterAndExtras.toList(addEndOfTextMarker = true))

        // The 2048-byte limit is checked after the end-of-text marker is added. On overflow, the
        // exception carries the Base64 of the whole buffer, and no requests are returned.
        if (prds.size > 2048) {
            throw TaximeterAPIException.PrintBufferOverflow(
                Base64.encode(prds.toByteArray()))
        }

        val requests = mutableListOf<Request>()
        // The spooler reset is always sent. PrinterPrepare follows only when there are bytes to
        // print.
        requests += TaximeterRequests.PrinterSpoolerReset()
        if (prds.isNotEmpty()) {
            requests += TaximeterRequests.PrinterPrepare(
                1, 0, prds.toByteArray())
        }

        return requests
    }

    /**
     * Label cut or padded to 14 characters, then a space, then symbol, dot and price padded to 6.
     * If the price string reads "25.00" with symbol "kr", then "Luggage" gives "Luggage       " +
     * " " + "KR. 25.00" = 24 characters, which fits.
     */
    fun createExtraPriceLine(label: String, price: Price, currency: Currency): String {
        val nameTruncated = if (label.length > 14) {
            label.substring(0, 14)
        }
        else {
            label.padEnd(14)
        }

        val currencySymbol = currency.symbol.uppercase(Locale.US)
        val digitaxPrice = price.scaleBy(2).amount.toString()
        val priceString = "$currencySymbol.${digitaxPrice.padStart(6)}"
        val combined = "$nameTruncated $priceString"
        return if (combined.length <= 24) {
            combined
        }
        else {
            val overflowLength = combined.length - 24
            val priceStringOffset = combined.length - priceString.length
            val truncateIdx = priceStringOffset - overflowLength

            // A negative index is only possible when the price string is longer than 24, so in
            // that case only its first 24 characters are kept.
            if (truncateIdx < 0) {
                priceString.substring(0, 24)
            }
            else {
                // Cut the end of the label so that the price still fits on the line
                combined.removeRange(truncateIdx, priceStringOffset).toString()
            }
        }
    }

    /**
     * Lays out the label, rate and VAT amount on one 24-character line in three cases: shorter
     * than 24, exactly 24, or longer (cut to 24).
     */
    fun createExtraVATLine(extra: ExtraItem, vatLabel: String, currency: Currency): String {

        val vatLabelUpperCase = vatLabel.uppercase(Locale.ROOT)
        val vatPercentsStr = "${extra.vatPercent}.00 %"
        val currencySymbol = currency.symbol.uppercase(Locale.ROOT)
        val digitaxPrice = extra.vatPrice.scaleBy(2).amount.toString()
        val priceStr = "$currencySymbol.${digitaxPrice.padStart(6)}"

        val totalLengthWithSingleSpace = (
            vatLabelUpperCase.length + 1 + vatPercentsStr.length + 1 + priceStr.length)
        if (totalLengthWithSingleSpace < 24) {

            // Example: label "VAT", "25.00 %" and "KR.  5.00" total 21, leaving 3 spaces. Then
            // startDrift is 2 spaces and separator is 3, so 3+2+7+3+9 = 24. With fewer than 3
            // spare spaces, the padding goes after the percent instead.
            val availableSpaces = 24 - totalLengthWithSingleSpace
            return if (availableSpaces < 3) {
                "$vatLabelUpperCase $vatPercentsStr${" ".repeat(availableSpaces)} $priceStr"
            }
            else {
                val separator = " ".repeat(3)
                val startDrift = " ".repeat(24 - 1 - totalLengthWithSingleSpace)
                "$vatLabelUpperCase$startDrift$vatPercentsStr$separator$priceStr"
            }
        }
        else if (totalLengthWithSingleSpace == 24) {
            return "$vatLabelUpperCase $vatPercentsStr $priceStr"
        }
        else {
            val line = "$vatLabelUpperCase $vatPercentsStr $priceStr"
            return line.substring(0, 24)
        }
    }

    suspend fun createExtrasPrintingText(
        extras: List<ExtraItem>, currency: Currency
    ): PrintingText {

        // No extras means an empty block, so nothing about extras is printed.
        if (extras.isEmpty()) {
            return PrintingText {}
        }

        val receiptExtrasStr = delegate.getTaximeterStrings()
            .receiptExtrasHeader.uppercase(Locale.ROOT)
        val vatStr = delegate.getTaximeterStrings()
            .vat.uppercase(Locale.ROOT)
        val extraTotalStr = delegate.getTaximeterStrings()
            .receiptExtrasTotal

        // Layout: a blank line, a divider titled with the header, then a price line and a VAT line
        // for each extra, a plain divider, and a total line.
        return PrintingText {
            newLine()
            divider(receiptExtrasStr)
            extras.forEach {
                add(createExtraPriceLine(it.name, it.price, currency))
                add(createExtraVATLine(it, vatStr, currency))
            }
            divider()
            // The total is summed again here, separately from the request builders, and is
            // formatted by the same price-line rules.
            val total = extras.fold(Price.ZERO) { acc: Price, item: ExtraItem ->
                acc + item.price
            }
            add(createExtraPriceLine(extraTotalStr.uppercase(Locale.ROOT), total, currency))
        }
    }

    fun createPaymentFooterText(footerText: String): PrintingText {
        // Splits on both a literal backslash-n and a real newline, wraps each piece at 24 and pads
        // every line to 24. "Thanks\\nBye" gives two lines of 24.
        val footerLines = footerText.split("\\n", "\n")
            .flatMap { line -> line.padEnd(24).chunked(24).map { it.padEnd(24) } }
        return PrintingText {
            // A footer made only of blanks prints nothing at all. An empty string splits to one
            // padded blank line and is skipped the same way.
            if (footerLines.any { it.isNotBlank() }) {
                newLine()
                divider()
                footerLines.forEach({
                    add(it)
                })
            }
        }
    }
}
