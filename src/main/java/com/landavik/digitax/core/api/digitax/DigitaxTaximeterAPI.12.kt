package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.Price
import kotlinx.coroutines.CoroutineScope

class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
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
        ): DigitaxTaximeterAPI = DigitaxTaximeterAPI(
            config = config,
            taximeterClient = taximeterClient,
            digitaxShiftAPI = digitaxShiftAPI,
            emptyShiftBehaviour = emptyShiftBehaviour,
            scope = scope,
        )
    }

    private val helper: TaximeterClientHelper = TaximeterClientHelper(
        config = config,
        taximeterClient = taximeterClient,
        parentCoroutineScope = scope,
    )
    private val paymentHelper: DigitaxPaymentHelper = DigitaxPaymentHelper(
        helper = helper,
        getMoneyDecimalDigits = { getMoneyDecimalDigits() },
    )
    private var lastExtrasToDisplay: List<ExtraItem> = emptyList()

    override suspend fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): Meter {
        return if (getFirmware().isNorway()) {
            partPaymentNorway(payment, amountPrice, stopTaximeterAfterPayment)
        } else {
            partPaymentSweden(payment, amountPrice, stopTaximeterAfterPayment)
        }
    }

    private suspend fun partPaymentSweden(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): Meter {
        log.debug("DigitaxTaximeterAPI", "Part payment: " +
            "\n  Payment:${payment.asString()} " +
                "\n    ReceiptFooter: \"${payment.receiptFooter}\" " +
                "\n    Tip: ${payment.tip.debugString()} - ${payment.tip.normalizeToDigitaxDecimalDigits()} - ${getMoneyDecimalDigits()} " +
                "\n  Amount: ${amountPrice.debugString()} - ${amountPrice.normalizeToDigitaxDecimalDigits()} - ${getMoneyDecimalDigits()} " +
                "\n  Stop taximeter after payment: $stopTaximeterAfterPayment")

        // The list order is the order in which the requests are passed to queueMultiple.
        val requests = ArrayList<TaximeterRequests>()

        requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K2)))
        requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K4)))

        requests.addAll(paymentHelper.createPrintWithPaymentRequests(payment))
        requests.addAll(paymentHelper.createSetPaymentRequests(payment))

        requests.add(SwedishRequests.DoPartPayment(amount = amountPrice.normalizeToDigitaxDecimalDigits()))

        // The K4 press after the part payment checks the meter state only for card payments.
        val useCreditCard = payment is Payment.CreditCard
        requests.add(
            TaximeterRequests.KeyboardPressKey(
                DeviceKey.press(DeviceKey.K4),
                checkMeterState = useCreditCard,
            )
        )

        // Keeping the taximeter running means the meter must still report a hire after payment;
        // stopping it means it must report stopped.
        val hireInProgressRequired = !stopTaximeterAfterPayment
        // Card payments confirm with K4 and other payments with OP. When stopping, this press
        // waits until the meter reports stopped.
        if (useCreditCard) {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.K4),
                    checkMeterState = hireInProgressRequired,
                    waitForMeterStopped = stopTaximeterAfterPayment,
                )
            )
        } else {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.OP),
                    checkMeterState = hireInProgressRequired,
                    waitForMeterStopped = stopTaximeterAfterPayment,
                )
            )
        }

        // The extra OP press is only needed when stopping, and it checks the meter state.
        if (stopTaximeterAfterPayment) {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.OP),
                    checkMeterState = true,
                )
            )
        }

        requests.add(TaximeterRequests.PrinterSpoolerReset())

        val extrasPersistOnPartPayment = getFirmware().extrasPersistOnPartPayment
        // The extras reset is sent only when the firmware keeps extras and this payment selected
        // some.
        if (extrasPersistOnPartPayment && payment.extras.isNotEmpty()) {
            // HHST/DIGITAX by default removes selected extras on payment,
            // but some versions doesn't reset extras and requires this to clear extras
            requests.add(TaximeterRequests.SetExtra(value = UInt32(0), extra = 5))
        }
        // This must stay the final request so its reply reflects the state after all key presses
        // and the extras reset.
        requests.add(TaximeterRequests.MeterStatExtended())

        // The displayed extras are cleared before the requests run, so they stay cleared even if
        // the queue or the state check throws.
        lastExtrasToDisplay = emptyList()

        val responses = helper.queueMultiple(requests)
        // The last status reply is taken because the status request is queued after every key
        // press, so it shows the meter after the payment; without one the result cannot be checked
        // and the call fails.
        val meterStatExtended = responses.all.lastOrNull { it is MeterStatusExtended } as? MeterStatusExtended
            ?: throw TaximeterAPIException("Missing expected response MeterStatusExtended")

        // A meter that keeps running must still be hired; a stopped one must be stopped
        when (hireInProgressRequired) {
            false -> if (meterStatExtended.status.isNotStopped()) throw TaximeterAPIException("Failed to do part payment, state is ${meterStatExtended.status}")
            true ->  if (meterStatExtended.status.isNotHired()) throw TaximeterAPIException("Failed to do part payment, state is ${meterStatExtended.status}")
        }

        return meterStatExtended.toMeter(getMoneyDecimalDigits())
    }
}
