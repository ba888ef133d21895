package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.api.digitax.requests.NorwayDoPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.DefaultPaymentReceipt
import com.landavik.digitax.core.model.Duration
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal

/**
 * Instances are built only through create().
 */
class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
    taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    scope: CoroutineScope
): TaximeterAPI(config) {

    companion object {
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope
        ): DigitaxTaximeterAPI {
            return DigitaxTaximeterAPI(config, taximeterClient, digitaxShiftAPI, emptyShiftBehaviour, scope)
        }
    }

    private val taximeterClient = taximeterClient
    private val helper = TaximeterClientHelper(taximeterClient, scope)

    private var lastExtrasToDisplay = listOf<ExtraItem>()

    /**
     * Both caches share config.meterExtendedCacheSeconds, so repeated reads within that window
     * reuse one meter answer instead of sending a new request.
     */
    private val norwayStatusCache = CachedValue(scope, config.meterExtendedCacheSeconds, onErrorOnly = false) {
        taximeterClient.send(TaximeterRequests.NorwayStatus()).meter
    }

    private val norPartPaymentsCache = CachedValue(scope, config.meterExtendedCacheSeconds, onErrorOnly = false) {
        taximeterClient.send(NorwayPartPayment()).paymentData
    }

    private suspend fun partPaymentNorway(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment : Boolean): Meter {
        val requests = mutableListOf<Request>()
        requests.add(createExtraRequest(payment.extras))
        val totalExtrasPrice = payment.extras.fold(Price.ZERO) { total, extra -> total + extra.price }
        // Price, tip and extras are sent to the meter as integer amounts scaled to the meter's
        // money precision.
        val numCentsToPaySent = normalizeToDigitaxDecimalDigits(amountPrice).toInt()
        val numCentsTipSent = normalizeToDigitaxDecimalDigits(payment.tip).toInt()
        val numCentsExtrasSent = normalizeToDigitaxDecimalDigits(totalExtrasPrice).toInt()
        // 0 = cash, 1 = card and all other payment types
        val paymentMethod = when (payment) {
            is Payment.CreditCard -> 1.toUInt8()
            is Payment.Cash -> 0.toUInt8()
            is Payment.PrepaidBadge -> 1.toUInt8()
            is Payment.NoPay -> 1.toUInt8()
        }
        requests.add(NorwayDoPartPayment(numCentsToPaySent, numCentsTipSent, numCentsExtrasSent, ui=paymentMethod))
        // The status request goes last so its reply shows the meter after the extras and part
        // payment are applied.
        requests.add(TaximeterRequests.MeterStatExtended())

        // Is this needed?
        lastExtrasToDisplay = listOf()
        val responses = helper.queueMultiple(requests)

        // Takes the last MeterStatusExtended reply. If none arrives, the cast below throws.
        val last= responses.all.lastOrNull { it is MeterStatusExtended }
        val meterStatusExtendedResponse = last as MeterStatusExtended
        val meter = meterStatusExtendedResponse.toMeter(moneyDecimalDigits)

        // When stopping is requested the meter is left stopped. Otherwise the trip resumes, but
        // the returned meter is the state from before the resume.
        if(stopTaximeterAfterPayment)
        {
            return meter
        }

        resumeTrip()

        return meter
    }


    override suspend fun endTripEx(payment: Payment): PaymentReceipt {
        val firmware = norwayStatusCache.get()
        val norWayPartPayments = norPartPaymentsCache.get(false)
        // Worked before endTripNor so it uses the trip's values from before it is ended. For
        // example, a fare of 25000 with 10000 already part-paid leaves 15000, in the meter's minor
        // units.
        val amountToPay = firmware.fareAmount.toInt() - norWayPartPayments.tripPartPaid
        val trip = endTripNor(payment)

        val statusPartPayedTrip = norwayStatusCache.get(false)

        // vatPercent is in tenths of a percent, so 250 becomes 25.0 and then 25.00. dueToDriver
        // adds the part-paid fare and the paid extras.
        val receipt = DefaultPaymentReceipt(
            driverCardNumber = firmware.tripNumber,
            tripNumber = firmware.receiptNumber,
            carNum = trip.carID,
            driverNum = trip.driverID,
            startTime = trip.startDate,
            endTime = trip.endDate,
            totalDistance = firmware.hiredDistance,
            duration = Duration(firmware.hiredTime.toLong()),
            startPrice = Price((moneyDecimalDigits.convertToBigDecimal(statusPartPayedTrip.tripStartPrice.toInt()))),
            waitingPrice = trip.farePrice.minus(Price((moneyDecimalDigits.convertToBigDecimal(statusPartPayedTrip.tripStartPrice.toInt())))),
            extraPrice = trip.extraPrice,
            vat = BigDecimal.valueOf(firmware.vatPercent.toLong(),1).setScale(2),
            orderPrice = trip.farePrice.plus(trip.extraPrice),
            payment,
            toBePaid = createPrice(amountToPay, moneyDecimalDigits),
            tripExtras = payment.extras,
            tip = payment.tip,
            dueToDriver = createPrice(norWayPartPayments.tripPartPaid + norWayPartPayments.tripExtras1Paid, moneyDecimalDigits),
            paid = false,
            firmware = getFirmware() as DigitaxVersion
        )

        return receipt
    }

    override suspend fun endTrip(payment: Payment): EndedTrip {
        // Swedish and Norwegian meters end trips differently. The cast throws if the firmware is
        // not a DigitaxVersion.
        return if (!(getFirmware() as DigitaxVersion).isNorway) {
            endTripSweden(payment)
        } else {
            endTripNor(payment)
        }
    }




}
