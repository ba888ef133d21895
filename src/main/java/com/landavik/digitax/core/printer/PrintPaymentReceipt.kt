/*
 * Builds the printable content of a fare payment receipt for a paper width of 24 characters. The
 * caller creates an instance from a PaymentReceipt, may chain the add* setters, and then calls
 * build(). The setters store optional text in params. build() reads those values together with the
 * receipt and writes them into printContent as sections: header, transporter, trip details, fare
 * breakdown, payment breakdown with VAT, total, card data and footer. All visible wording comes
 * from the companion's labels through label(), so the language chosen at construction affects
 * every section.
 */
package com.landavik.digitax.core.printer

import com.landavik.digitax.core.api.digitax.model.CountryVersion
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.ranges.coerceAtLeast

/**
 * The language defaults to "no" for Norwegian taximeters and "sv" for every other country; passing
 * null or a code absent from labels makes every label() call return its key unchanged.
 */
internal class PrintPaymentReceipt(
    private val receipt: PaymentReceipt,
    private val language: String? = when (receipt.taximeterVersion.country) {
        CountryVersion.Norway -> "no"
        else -> "sv"
    },
) {
    // This is the single builder that build() writes into, so the setters must be called before
    // build() for their values to appear.
    private val printContent: PrintContent.Builder = PrintContent.builder()
    // Optional receipt values are stored here under the same keys used as label keys; a key that
    // was never set stays null, and build() then skips its line.
    private val params: MutableMap<String, String> = mutableMapOf()

    // Falls back to the key itself, so label("") returns "" because neither language has an empty
    // key; build() relies on this for the unlabeled part-payment row and the plain dashed footer
    // rule.
    private fun label(key: String): String {
        return labels[language]?.get(key) ?: key
    }

    // Each setter overwrites any earlier value for its key and returns this so calls can be
    // chained.
    fun addCompanyName(companyName: String): PrintPaymentReceipt {
        params["companyName"] = companyName
        return this
    }

    fun addCompanyPhone(companyPhone: String): PrintPaymentReceipt {
        params["companyPhone"] = companyPhone
        return this
    }

    fun addTransporterName(transporterName: String): PrintPaymentReceipt {
        params["transporterName"] = transporterName
        return this
    }

    fun addTransporterAddress(transporterAddress: String): PrintPaymentReceipt {
        params["transporterAddress"] = transporterAddress
        return this
    }

    fun addTransporterOrganisationNumber(transporterOrganisationNumber: String): PrintPaymentReceipt {
        params["transporterOrganisationNumber"] = transporterOrganisationNumber
        return this
    }

    fun addBookingNumber(bookingNumber: String): PrintPaymentReceipt {
        params["bookingNumber"] = bookingNumber
        return this
    }

    fun addRequisitionNumber(requisitionNumber: String): PrintPaymentReceipt {
        params["requisitionNumber"] = requisitionNumber
        return this
    }

    fun addLicenseNumber(licenseNumber: String): PrintPaymentReceipt {
        params["licenseNumber"] = licenseNumber
        return this
    }

    // This returns null until addCompanyName has been called, and in that case build() prints no
    // company line.
    internal fun getCompany(): String? = params["companyName"]

    internal fun getPhone(): String? = params["companyPhone"]

    private fun getTripId(): String = receipt.tripId.toString()

    private fun getReceiptId(): String = receipt.receiptId.toString()

    // The date and time formatters use the device's default locale, and a new formatter is created
    // on every call.
    private fun getDate(): String? = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(receipt.fareEndDate)

    private fun getStartTime(): String? = SimpleDateFormat("HH:mm", Locale.getDefault()).format(receipt.fareStartDate)

    private fun getEndTime(): String? = SimpleDateFormat("HH:mm", Locale.getDefault()).format(receipt.fareEndDate)

    // Trailing whitespace is removed from the car id before it is printed.
    private fun getRegNumber(): String = receipt.carId.trimEnd().toString()

    private fun getDriver(): String = receipt.driverId

    private fun getTotalDistance(): String? =
        receipt.fareActiveDistance.toKm().toString()

    private fun getTotalTime(): String = receipt.fareActiveTime.asHMS()

    private fun getFareStartPrice(): String = receipt.fareStartPrice.asString()

    private fun getFarePrice(): String = receipt.farePrice.asString()

    private fun getFareExtraPrice(): String = receipt.fareExtraPrice.asString()

    private fun getFareSumPrice(): String = receipt.fareSumPrice.asString()

    private fun getVatRate(): BigDecimal = receipt.fareVatRate

    // Maps the payment subtype to a label key, for example NoPay to "payment_bom" and PrepaidBadge
    // to "payment_invoice", and returns the translated word.
    internal fun getPaymentType(): String = when (receipt.paidPaymentType) {
        is Payment.Cash -> this.label("payment_cash")
        is Payment.CreditCard -> this.label("payment_creditcard")
        is Payment.NoPay -> this.label("payment_bom")
        is Payment.PrepaidBadge -> this.label("payment_invoice")
    }

    // The currency label is prefixed to the amount left-padded to 7 characters, e.g. 125.50
    // becomes "kr. 125.50". Longer amounts are not truncated.
    private fun Price.asString(): String = "${this@PrintPaymentReceipt.label("currency")}${amount.toString().padStart(7)}"

    // VAT part of a VAT-inclusive price: amount * rate / (rate + 100)
    private fun vatAmount(sum: Price, vatRate: BigDecimal): Price =
        Price((vatRate * sum.amount).divide(vatRate + BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP))

    // Centres the label in dashes across 24 columns; for "Betalning" (9 chars) the remaining 15
    // columns split into 7 leading and 8 trailing dashes. A label longer than 24 characters would
    // give repeat a negative count, which repeat rejects.
    private fun PrintContent.Builder.textHeader(label: String) {
        val name = label(label)
        val lenStart = (24 - name.length) / 2
        val lenEnd = (24 - name.length) - lenStart
        textLine("${"-".repeat(lenStart)}$name${"-".repeat(lenEnd)}")
    }

    // Puts the label on the left and the text on the right in one 24-character line when both fit.
    // For example, "Varaktighet" (11) plus "01:23:45" becomes exactly 24 characters. When they do
    // not fit, padStart cannot shorten the result, so the length exceeds 24 and the label and text
    // go on two separate lines. The coerceAtLeast keeps the pad width from going negative when the
    // label alone is longer than 24 characters.
    private fun PrintContent.Builder.textWithLabel(label: String, text: String, translate: Boolean = true) {
        val labelBuilt = if (translate) label(label) else label
        val labelAndText = labelBuilt + text.padStart((24 - labelBuilt.length).coerceAtLeast(0))

        if (labelAndText.length == 24) {
            withOptions(alignment = PrintContent.Alignment.Right) {
                textLine(labelAndText)
            }
        } else {
            withOptions(alignment = PrintContent.Alignment.Left) {
                textLine(labelBuilt.padEnd(24))
            }
            withOptions(alignment = PrintContent.Alignment.Right) {
                textLine(text.padStart(24))
            }
        }
    }

    fun build(): PrintContent {
        return printContent
            .withOptions(fontSize = PrintContent.FontSize.Large, alignment = PrintContent.Alignment.Left) {

                // The company name and phone are centred above a 24-star rule, and each is printed
                // only when it was set.
                printContent.withOptions(fontSize = PrintContent.FontSize.Large, alignment = PrintContent.Alignment.Center) {
                    getCompany()?.let { textLine(it) }
                    getPhone()?.let { textLine(it) }
                    textLine("*".repeat(24))
                }

                textWithLabel("receipt", getReceiptId())
                // The empty label resolves to "", so "Delbetalning" is printed right-aligned on
                // its own full-width line.
                if (receipt.isPartPayment) {
                    textWithLabel("", label("partPayment"))
                }

                // forEach returns Unit, so the also block simply runs afterwards and adds one
                // blank line when at least one transporter field was printed.
                listOf(
                    "transporterName",
                    "transporterAddress",
                    "transporterOrganisationNumber"
                ).forEach { key ->
                    params[key]?.let { textLine(it) }
                }.also {
                    if (params["transporterName"] != null || params["transporterAddress"] != null || params["transporterOrganisationNumber"] != null) {
                        newLine()
                    }
                }

                textWithLabel("tripId", getTripId())
                params["bookingNumber"]?.let { textWithLabel("bookingNumber", it) }
                params["requisitionNumber"]?.let { textWithLabel("requisitionNumber", it) }
                getDate()?.let { textWithLabel("date", it) }
                getStartTime()?.let { textWithLabel("startTime", it) }
                getEndTime()?.let { textWithLabel("endTime", it) }
                textWithLabel("regNo", getRegNumber().trimEnd())
                textWithLabel("driver", getDriver())
                params["licenseNumber"]?.let { textWithLabel("licenseNumber", it) }
                getTotalDistance()?.let { textWithLabel("distance", it + "km") }
                textWithLabel("duration", getTotalTime())
                // The fare breakdown section reuses the "tripId" label, so its header reads "Resa"
                // or "Tur".
                textHeader("tripId")
                listOf(
                    "startFee" to getFareStartPrice(),
                    "trip" to getFarePrice(),
                    "extra" to getFareExtraPrice(),
                    "sum" to getFareSumPrice(),
                ).forEach { (key,value) -> textWithLabel(key, value) }

                textHeader("payment")
                // Each paid item is followed by an indented VAT row. The fare rate is truncated to
                // a whole number (12.5 prints as "12%"). Extras carry their own VAT values. Tip
                // and previously paid rows appear only when their amounts are positive.
                buildList {
                    add("trip" to receipt.paidFairAmount.asString())
                    add("    ${label("vat")} ${getVatRate().setScale(0, RoundingMode.DOWN)}%" to vatAmount(receipt.paidFairAmount, getVatRate()).asString())
                    receipt.paidExtra.forEach {
                        add(it.name to it.price.asString())
                        add("    ${label("vat")} ${it.vatPercent}%" to it.vatPrice.asString())
                    }
                    if (receipt.paidTipAmount.amount > BigDecimal.ZERO) add("tip" to receipt.paidTipAmount.asString())
                    if (receipt.paidPreviouslyAmount.amount > BigDecimal.ZERO) add("prevPaid" to receipt.paidPreviouslyAmount.asString())
                }.forEach { (key,value) -> textWithLabel(key, value) }
                newLine()

                // The total is fare + extras + tip, for example 200 + 50 + 20 = 270; the
                // previously paid amount is not included.
                val totalPaid =
                    receipt.paidFairAmount
                        .plus(receipt.paidExtra.fold(Price()) { acc, item -> acc + item.price })
                        .plus(receipt.paidTipAmount)
                withOptions(fontSize = PrintContent.FontSize.XLarge) {
                    // The payment type is already translated, so label() finds no key for it and
                    // prints it unchanged.
                    textWithLabel(getPaymentType(), totalPaid.asString())
                }
                // The fare VAT is recomputed from the inclusive amount and added to the extras'
                // VAT, e.g. 200 at 25% gives 200*25/125 = 40.00, plus extras' VAT of 10 makes
                // 50.00.
                val vatTotal =
                    receipt.paidExtra
                        .fold(Price()) { acc, x -> acc + x.vatPrice }
                        .plus(vatAmount(receipt.paidFairAmount, receipt.fareVatRate))
                // This prints a line such as "av varav moms kr.  50.00", right-aligned.
                withOptions(fontSize = PrintContent.FontSize.Large, alignment = PrintContent.Alignment.Right) {
                    textLine("${label("of")} ${label("vat")} ${vatTotal.asString()}")
                }
                // Card terminal receipt content is appended only when the payment is a CreditCard
                // that carries such content.
                newLine()
                (receipt.paidPaymentType as? Payment.CreditCard)?.let { cc ->
                    cc.receiptContent?.let { addContent(it) }
                }
                // Each footer line is wrapped at 24 characters and every piece is padded to the paper width
                val footerPadded = receipt.paidPaymentType.receiptFooter
                    .split("\\n", "\n")
                    .flatMap { line -> line.padEnd(24).chunked(24).map { it.padEnd(24) } }
                // The footer is split on both a literal backslash-n and a real newline, and an
                // empty line pads to 24 spaces. A 30-character line becomes one 24-character piece
                // plus 6 characters padded to 24. The section and its full-width dashed rule (12 +
                // 12 dashes from the empty label) appear only if some piece is not blank.
                if (footerPadded.any { it.isNotBlank() }) {
                    newLine()
                    textHeader("")
                    footerPadded.forEach { textLine(it) }
                }
                newLine()
                newLine()
            }
            .build()
    }

companion object {
    /**
     * Translations are keyed by language and then by label key; "sv" has no "licenseNumber" entry,
     * so Swedish receipts print that key itself as the label.
     */
    private val labels = mapOf(
        "sv" to mapOf(
            "companyName" to "Företag",
            "companyPhone" to "Telefon",
            "receipt" to "Kvitto",
            "tripId" to "Resa",
            "date" to "Datum",
            "startTime" to "Start",
            "endTime" to "Slut",
            "regNo" to "Regnr",
            "driver" to "Förare",
            "distance" to "Distans",
            "duration" to "Varaktighet",
            "startFee" to "Grundavgift",
            "trip" to "Färd",
            "extra" to "Extra",
            "sum" to "Summa",
            "vat" to "moms",
            "tip" to "Dricks",
            "prevPaid" to "Tidigare bet.",
            "currency" to "kr.",
            "partPayment" to "Delbetalning",
            "payment" to "Betalning",
            "bookingNumber" to "Boknings nr.",
            "requisitionNumber" to "Rek nr.",
            "payment_cash" to "Kontant",
            "payment_creditcard" to "Kreditkort",
            "payment_invoice" to "Kredit",
            "payment_bom" to "Bom",
            "of" to "av varav"
        ),
        "no" to mapOf(
            "companyName" to "Virksomhet",
            "companyPhone" to "Tel. nr",
            "receipt" to "Salgskvittering",
            "tripId" to "Tur",
            "date" to "Dato",
            "startTime" to "Start",
            "endTime" to "Stop",
            "regNo" to "Reg. nr",
            "driver" to "Fører id",
            "distance" to "Avstand",
            "duration" to "Varighet",
            "startFee" to "Grunnavgift",
            "trip" to "Tur",
            "extra" to "Ekstra",
            "sum" to "Beløp",
            "vat" to "mva",
            "tip" to "Tips",
            "prevPaid" to "Tidligere bet.",
            "currency" to "kr.",
            "partPayment" to "Delbetaling",
            "payment" to "innbetaling",
            "bookingNumber" to "Bestilling nr.",
            "licenseNumber" to "Løyve nr.",
            "requisitionNumber" to "Rekvisisjon nr.",
            "payment_cash" to "Penger",
            "payment_creditcard" to "Kredittkort",
            "payment_invoice" to "Kreditt",
            "payment_bom" to "Bom",
            "of" to "av hvilke"
        )
    )
}
}
