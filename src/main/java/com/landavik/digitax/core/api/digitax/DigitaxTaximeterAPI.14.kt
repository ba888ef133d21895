package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.TaximeterStatus
import kotlinx.coroutines.CoroutineScope
import java.math.BigDecimal

/**
 * Instances are built only through create; the constructor is private.
 */
internal class DigitaxTaximeterAPI private constructor(
    private val config: TaximeterConfig,
    internal val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val scope: CoroutineScope,
) : TaximeterAPI() {

    companion object {
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope,
        ): DigitaxTaximeterAPI {
            return DigitaxTaximeterAPI(
                config = config,
                taximeterClient = taximeterClient,
                digitaxShiftAPI = digitaxShiftAPI,
                emptyShiftBehaviour = emptyShiftBehaviour,
                scope = scope,
            )
        }
    }

    private val helper = TaximeterClientHelper(taximeterClient)
    /**
     * Both helpers share the one taximeterClient, so all their requests go through the same
     * client.
     */
    private val paymentHelper = DigitaxPaymentHelper(helper)

    @Throws(TaximeterAPIException::class)
    private suspend fun endTripSweden(payment: Payment): EndedTrip {
        val requests = mutableListOf<Request>()

        // K4 is always queued first, ahead of the print and payment requests.
        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K4))

        requests += paymentHelper.createPrintWithPaymentRequests(payment)
        requests += paymentHelper.createSetPaymentRequests(payment)

        // Card payments get an extra OP press before the OP that executes the payment; every other
        // payment gets only one.
        if (payment is Payment.CreditCard) {
            requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP), holdRelease = true)
        }

        // Execute payment
        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP), holdRelease = true)

        requests += TaximeterRequests.LastCompletedTripDetails()

        // The spooler reset is queued last, after the trip details request.
        requests += TaximeterRequests.PrinterSpoolerReset()

        // All requests go out as one batch in list order, so the key presses and the print and
        // payment steps run before the trip details are read.
        val responses = helper.queueMultiple(requests)
        // Expects at most one response, which must be the trip details
        val data: TripDetail? = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
            val item = responses.all[0]
            if (item !is TripDetail) {
                throw TaximeterAPIException("Response is of wrong type ${item::class.simpleName}, expected ${TripDetail::class.simpleName}.")
            }
            item
        }
        val response = data ?: throw TaximeterAPIException("No response from taximeter client")

        return EndedTrip.from(response, moneyDecimalDigits)
    }

    @Throws(TaximeterAPIException::class)
    private suspend fun endTripNor(payment: Payment): EndedTrip {
        val requests = mutableListOf<Request>()

        // A zero or negative tip sends no SetTips request, so only a positive tip changes the
        // meter.
        if (payment.tip.amount > BigDecimal.ZERO) {
            requests += TaximeterRequests.SetTips(normalizeToDigitaxDecimalDigits(payment.tip))
        }

        requests += createExtraRequest(payment.extras)

        when (payment) {
            is Payment.Cash -> {
                // Cash is sent as a credit card payment with an all-zero number
                requests += TaximeterRequests.setPaymentModeCreditCard("00000000000000000000", "0000")
            }

            is Payment.CreditCard -> {
                // Masked digits are replaced, e.g. X*X 0102030405X becomes 1*1 0102030405X
                val cardNumber = payment.cardNumber.replace('X', '1')
                requests += TaximeterRequests.setPaymentModeCreditCard(cardNumber, "0000")
            }

            is Payment.PrepaidBadge -> {
                requests += TaximeterRequests.setPaymentModeCreditCard("2222222222220000", "0000")
            }

            else -> {
                // Every payment type not matched above takes this path.
                requests += TaximeterRequests.setPaymentModeCreditCard("3333333333330000", "0000")
            }
        }

        // Execute payment/end trip
        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP), submit = true)

        requests += TaximeterRequests.LastCompletedTripDetails()

        val responses = helper.queueMultiple(requests)
        // Expects at most one response, which must be the trip details
        val data: TripDetail? = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
            val item = responses.all[0]
            if (item !is TripDetail) {
                throw TaximeterAPIException("Response is of wrong type ${item::class.simpleName}, expected ${TripDetail::class.simpleName}.")
            }
            item
        }
        val response = data ?: throw TaximeterAPIException("No response from taximeter client")

        return EndedTrip.from(response, moneyDecimalDigits)
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun setBookingID(bookingID: UInt?) {
        // A null booking ID is sent as 0, so clearing the ID and booking 0 reach the meter as the
        // same value.
        helper.queueNoResponse(SwedishRequests.SetBookingId(0u, UInt32(bookingID ?: 0u)))
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun stopTrip(): Meter {
        val statusRequestList = listOf(
            TaximeterRequests.MeterStatExtended()
        )
        val statusResponses = helper.queueMultiple(statusRequestList)
        // Only the first response is read; it must be a MeterStatusExtended or the call fails.
        if (statusResponses.all.size <= 0) {
            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${statusResponses.all.size}")
        }
        val statusResponse = statusResponses.all[0]
        if (statusResponse !is MeterStatusExtended) {
            throw TaximeterAPIException("Response is of wrong type ${statusResponse::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.")
        }
        val status = statusResponse.status.toTaximeterStatus()
        when {
            // An already stopped meter is returned as read, with no key press, so calling stopTrip
            // twice does not fail. Any state other than Stopped or Hired fails before any key is
            // sent.
            status == TaximeterStatus.Stopped -> {
                return statusResponse.toMeter(this.moneyDecimalDigits)
            }
            status != TaximeterStatus.Hired -> {
                throw TaximeterAPIException("Failed to stop trip. Taximeter is not in hired state")
            }
            // Else continue
        }

        val stopRequestList = listOf(
            TaximeterRequests.KeyboardPressKey(
                key = DeviceKey.press(DeviceKey.OP),
                submit = true
            )
        )
        // Responses to the key press are ignored; success is judged only by the status read
        // afterwards.
        helper.queueMultiple(stopRequestList)

        // Verify meter status is STOPPED
        val meter = getMeter(detailed = true, useCache = false)
        log.debug("DigitaxTaximeterAPI", "Meter stopped: $meter")
        if (meter.status.isNotStopped) {
            throw TaximeterAPIException("Failed to stop trip. Request succeeded but meter was never set to stopped.")
        }

        return meter
    }
}
