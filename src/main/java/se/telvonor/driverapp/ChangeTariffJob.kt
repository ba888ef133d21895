package se.telvonor.driverapp

import com.landavik.digitax.core.api.digitax.DigitaxStaticTariffs
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.service.TripService
import kotlin.jvm.internal.Ref

suspend internal fun changeTariffJob(
    newTariff: Int,
    newAmount: Double,
    digitax: taxDigitax,
    ret: Ref.IntRef
) {
    try {
        val tariff = Tariff(value = newTariff, fixedPrice = false)
        // A positive amount switches to a fixed-price tariff and stores the amount
        if (newAmount > 0) {
            var transport = DigitaxStaticTariffs.fixedPrice
            // Reads the tariff in effect before this change, because the new value is stored only
            // at the end.
            if (digitax.tariff == 97) {
                transport = DigitaxStaticTariffs.fixedPriceNoVAT
            }
            // Checked last, so tariff 98 takes precedence over the 97 case.
            if (newTariff == 98) {
                transport = DigitaxStaticTariffs.fixedPriceTransport
            }
            var price: Price = Price(newAmount)
            digitax.taximeter.changeTariff(tariff = transport, fixedPrice = price)
            digitax.amount = newAmount
        } else {
            // Zero or negative amounts keep the previously stored amount.
            digitax.taximeter.changeTariff(tariff = tariff)
        }
        // Skipped when changeTariff throws ActiveTripAttributeException (no trip running, say),
        // leaving the stored tariff as before.
        digitax.tariff = newTariff
    } catch (e: TripService.ActiveTripAttributeException) {
        digitax.addError("change", e.message)
        ret.element = -1
    }
}
