/*
 * Starts a taximeter trip with a tariff chosen from the amount. Non-positive amounts use a Tariff
 * built from tariffCode, while positive ones use a fixed-price tariff, with codes 97 and 98
 * picking its no-VAT and transport variants. A StartTripException is logged, followed by a
 * one-second delay, ret set to -1 and Unit returned.
 */
package se.telvonor.driverapp

import com.landavik.digitax.core.api.digitax.DigitaxStaticTariffs
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.service.TripService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun taxDigitax.startTripJob(newAmount: Double, tariffCode: Int, ret: Ref.IntRef): Any? {
    // Default tariff
    var amount = newAmount
    var tariff = Tariff(tariffCode, false)

    // Clamping means an amount of -5.0 starts a plain tariffCode trip priced 0.0.
    if (amount < 0) amount = 0.0

    if (amount > 0.0) {
        tariff = DigitaxStaticTariffs.fixedPrice
        if (tariffCode == 97) {
            tariff = DigitaxStaticTariffs.fixedPriceNoVAT
        }
        if (tariffCode == 98) {
            tariff = DigitaxStaticTariffs.fixedPriceTransport
        }
    }


    val price = Price(amount)
    try {
        return taximeter.startTrip(tariff, price)
    } catch (e: TripService.StartTripException) {
        if (e == TripService.StartTripException.TripAlreadyStarted) {
            addError("start", e.message)
            delay(1000L)
            print("delay done...")
            ret.element = -1
        } else {
            addError("start", e.message)
            delay(1000L)
            print("delay done...")
            ret.element = -1
        }
    }
    return Unit
}
