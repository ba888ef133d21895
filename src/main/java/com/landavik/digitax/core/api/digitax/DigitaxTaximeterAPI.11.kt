package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.DefaultPaymentReceipt
import com.landavik.digitax.core.model.Duration
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff
import java.math.BigDecimal
import java.util.Calendar
import java.util.GregorianCalendar

class DigitaxTaximeterAPI(
) : TaximeterAPI() {
    private lateinit var helper: TaximeterClientHelper

    private lateinit var generalInformationCache: CachedValue<GeneralInformation>
    private lateinit var meterStatusDetailsCache: CachedValue<MeterStatusDetails>
    private lateinit var norwayStatusCache: CachedValue<NorwayStatus>
    private lateinit var norPartPaymentsCache: CachedValue<NorwayPartPayment>

    override suspend fun startTrip(
        tariff: Tariff,
        initialPrice: Price?,
    ): ActiveTrip = with(helper) {

        // A missing initial price counts as zero. The limit is checked before the price is
        // converted to the taximeter's format.
        if ((initialPrice?.amount?.intValue() ?: 0) > 99999) {
            throw TaximeterAPIException("Max initial price allowed is 99999")
        }
        // With no initial price, the taximeter receives zero.
        val digitaxInitialPrice =
            initialPrice?.let { normalizeToDigitaxDecimalDigits(initialPrice) } ?: UInt32(0)

        val queue: MutableList<Any> = arrayListOf(TaximeterRequests.Ping())

        // A fixed price trip is set up and checked before the tariff is set
        if (tariff.fixedPrice) {
            queue += TaximeterRequests.SetFixedPrice(digitaxInitialPrice.toString(), false)
            queue += TaximeterRequests.MeterStatExtended()
            with(queueMultiple(queue)) {
                // Only the first reply is checked. It must be a MeterStatusExtended showing a
                // hired meter, or the trip is not started.
                if (all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${all.size}")
                }

                val reply = all[0]

                if (reply is MeterStatusExtended) {
                    if (reply.status.isNotHired) {
                        throw TaximeterAPIException("Failed to start the taximeter with tariff $tariff. Status is ${reply.status}")
                    }
                } else {
                    throw TaximeterAPIException("Response is of wrong type ${reply::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.")
                }
            }
            // Clearing the queue keeps the Ping and fixed-price requests from being sent again
            // with the tariff batch.
            queue.clear()
        }

        queue += TaximeterRequests.SetTariff(
            tariff.getNormalizedValue(),
            digitaxInitialPrice,
            false
        )
        queue += TaximeterRequests.MeterStatExtended()

        val response = queueMultiple(queue)

        // The last status reply is used, since it reflects the meter after SetTariff.
        val result = response.all.filterIsInstance<MeterStatusExtended>().lastOrNull()
        val meter = result?.toMeter(moneyDecimalDigits)

        if (meter == null || meter.status.isNotHired) {
            throw TaximeterAPIException("Failed to start the taximeter with tariff $tariff. Status is ${meter?.status}")
        }

        // On Norway firmware, the part-payment cache is refreshed at trip start so later payments
        // read this trip's values.
        if (getFirmware().isNorway) {
            norPartPaymentsCache.update()
        }

        ActiveTrip(nextClosedTripID(), getMeter(true))
    }

    override suspend fun partPaymentEx(
        payment: Payment,
        amountPrice: Price,
        stopTaximeterAfterPayment: Boolean,
    ): PaymentReceipt {

        // These values are read before the payment. The receipt's trip number, receipt number,
        // distance, time and amount paid come from this snapshot.
        val generalInformation = generalInformationCache.get(false)
        val norwayStatus = norwayStatusCache.get(false)
        val norPartPayments = norPartPaymentsCache.get(false)

        partPaymentNorway(payment, amountPrice, stopTaximeterAfterPayment)

        // These are read again after the payment, so the prices and times reflect its result.
        val meterStatusDetails = meterStatusDetailsCache.get(false)
        val norwayStatusFresh = norwayStatusCache.get(false)

        val startPrice =
            Price(
                moneyDecimalDigits.convertToBigDecimal(
                    norwayStatusFresh.tripStartPrice.intValue()
                )
            )
        // The tariff part is the fare minus the start price. For example, a fare of 15000 with a
        // start price of 4500 gives 10500 raw units.
        val tariffStartPrice = Price(
            moneyDecimalDigits.convertToBigDecimal(
                norwayStatusFresh.fareAmount.intValue() - norwayStatusFresh.tripStartPrice.intValue()
            )
        )
        val waitPrice = createPrice(
            norwayStatusFresh.totalExtraIncome.intValue(),
            moneyDecimalDigits
        )
        val totalToBePaid = norPartPayments.tripPartPaid + norPartPayments.tripExtras1Paid
        val currentTime = meterStatusDetails.currentTime
        // The trip started the hired time before the taximeter's current time
        val tripStartTimeCalendar = GregorianCalendar()
        tripStartTimeCalendar.time = meterStatusDetails.currentTime.asDate
        // The meter's current time minus the hired seconds gives the start. For example, 12:30:00
        // minus 900 gives 12:15:00.
        tripStartTimeCalendar.add(Calendar.SECOND, -norwayStatusFresh.hiredTime.intValue())
        val tripStartTime = tripStartTimeCalendar.time

        // VAT arrives in tenths of a percent. For example, 250 becomes 25.0 and then 25.00.
        val vatPercent =
            BigDecimal.valueOf(norwayStatusFresh.vatPercent.longValue(), 1).setScale(
                2
            )

        return DefaultPaymentReceipt(
            tripNumber = norwayStatus.tripNumber,
            receiptNumber = norwayStatus.receiptNumber,
            vehicleId = generalInformation.vehicleID,
            driverId = norwayStatus.driverId.intValue().toString(),
            tripStartTime = tripStartTime,
            tripPaidTime = currentTime.asDate,
            distance = norwayStatus.hiredDistance,
            time = Duration(norwayStatus.hiredTime.longValue()),
            startPrice = startPrice,
            tariffPrice = tariffStartPrice,
            waitPrice = waitPrice,
            vatPercentage = vatPercent,
            sum = startPrice + tariffStartPrice + waitPrice,
            payment = payment,
            amountPrice = amountPrice,
            extras = payment.extras,
            tip = payment.tip,
            amountPaid = Price(moneyDecimalDigits.convertToBigDecimal(totalToBePaid)),
            isFinal = true,
            version = generalInformation.version
        )
    }

}
