package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterStatus
import kotlinx.coroutines.CoroutineScope
import kotlin.time.Duration.Companion.seconds

/**
 * Each operation queues its commands through the helper, ends with a MeterStatExtended read, and
 * converts that status to a Meter using the meter's money decimal digits.
 */
@Suppress("TooManyFunctions", "LargeClass")
internal class DigitaxTaximeterAPI private constructor(
    private val config: TaximeterConfig,
    private val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val scope: CoroutineScope,
) : TaximeterAPI() {
    @Suppress("MagicNumber")
    private val helper = TaximeterClientHelper(taximeterClient, 3.seconds)
    private var lastExtrasToDisplay: List<ExtraItem>? = null

    // Norway part payments as read from the taximeter
    private val norPartPaymentsCache = CachedValue(scope) {
        helper.beginRequest(TaximeterRequests.NorPartPayments()).getValue<NorwayPartPayment>()
    }

    companion object {
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope
        ) = DigitaxTaximeterAPI(
            config,
            taximeterClient,
            digitaxShiftAPI,
            emptyShiftBehaviour,
            scope
        )
    }

    override suspend fun resumeTrip(): Meter {
        val statuses = helper.queueMultiple(listOf(TaximeterRequests.MeterStatExtended()))

        if (statuses.getAll().size <= 0) {
            throw TaximeterAPIException(
                "Not enough responses from taximeter client, wanted index 0 but size is only ${statuses.getAll().size}"
            )
        }
        val statusData = statuses.getAll()[0]
        if (statusData !is MeterStatusExtended) {
            throw TaximeterAPIException(
                "Response is of wrong type ${statusData.javaClass.kotlin.simpleName}, " +
                    "expected ${MeterStatusExtended::class.simpleName}."
            )
        }
        val statusMessage: MeterStatusExtended = statusData

        // A hired meter is returned as is, and a stopped meter is resumed. Any other state throws
        // without sending a key press.
        return when (val status = statusMessage.status.toTaximeterStatus()) {
            TaximeterStatus.Hired -> statusMessage.toMeter(getMoneyDecimalDigits())

            TaximeterStatus.Stopped -> {
                val version = getFirmware()
                // Norway firmware resumes with a long press of K2, and other firmware with a long
                // press of K4. In both cases the status is read right after the key press.
                val statusRequests = if (version.isNorway()) {
                    listOf(
                        TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K2)),
                        TaximeterRequests.MeterStatExtended(),
                    )
                } else {
                    listOf(
                        TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K4)),
                        TaximeterRequests.MeterStatExtended(),
                    )
                }
                val response = helper.queueMultiple(statusRequests)
                if (response.getAll().size <= 0) {
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only ${response.getAll().size}"
                    )
                }
                val responseData = response.getAll()[0]
                if (responseData !is MeterStatusExtended) {
                    throw TaximeterAPIException(
                        "Response is of wrong type ${responseData.javaClass.kotlin.simpleName}, " +
                            "expected ${MeterStatusExtended::class.simpleName}."
                    )
                }
                val responseStatusMessage: MeterStatusExtended = responseData
                // The key press can be accepted without the meter changing state, so the new
                // status must be checked to confirm it is hired.
                if (responseStatusMessage.status.isNotHired) {
                    throw TaximeterAPIException("Failed to resume trip. " +
                            "Request succeeded but meter was never set to hired.")
                }
                responseStatusMessage.toMeter(getMoneyDecimalDigits())
            }

            else -> throw TaximeterAPIException(
                "Failed to stop trip. Taximeter is not in stopped state"
            )
        }
    }

    override suspend fun changeTariff(tariff: Tariff, fixedPrice: Price?): Meter {
        val requests = mutableListOf<Request>()
        val status = getMeterStatus()

        // A stopped meter is first taken out of stopped with a long press of K4. The OP press
        // queued after the tariff commands then continues the trip.
        if (status.isStopped) {
            requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K4)))
        }

        // A fixed-price tariff requires a price, and a rolling tariff forbids one. The fixed price
        // is queued before SetTariff.
        if (tariff.fixedPrice) {
            if (fixedPrice == null) {
                throw TaximeterAPIException("Fixed price tariff without fixed price provided not allowed")
            }

            val normalizedPrice = fixedPrice.normalizeToDigitaxDecimalDigits()
            requests.add(TaximeterRequests.SetFixedPrice(normalizedPrice.toString()))
            requests.add(
                TaximeterRequests.SetTariff(tariff.getNormalizedValue(), UInt32(0))
            )
        } else {
            if (fixedPrice != null) {
                throw TaximeterAPIException("Rolling tariff with fixed price provided not allowed")
            }

            requests.add(
                TaximeterRequests.SetTariff(tariff.getNormalizedValue(), UInt32(0))
            )
        }

        // Only continue after stopping
        if (status.isStopped) {
            // Continue
            requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP)))
        }

        // The status is read last so that the returned Meter reflects the state after every queued
        // command.
        requests.add(TaximeterRequests.MeterStatExtended())
        val responses = helper.queueMultiple(requests)

        // Only the trailing status request is expected to produce a response; the key presses and
        // set commands are expected to add none, so more than one response is rejected.
        val responseMessage: MeterStatusExtended? = if (responses.getAll().isEmpty()) {
            null
        } else {
            if (responses.getAll().size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            // The empty case is already handled above, so at this point the list holds exactly one
            // response.
            if (responses.getAll().size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.getAll().size}"
                )
            }
            val data = responses.getAll()[0]
            if (data !is MeterStatusExtended) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, " +
                        "expected ${MeterStatusExtended::class.simpleName}."
                )
            }
            data
        }
        if (responseMessage == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }

        return responseMessage.toMeter(getMoneyDecimalDigits())
    }

    override suspend fun setExtras(extras: List<ExtraItem>): Meter {
        val responses = helper.queueMultiple(
            listOf(
                createExtraRequest(extras),
                TaximeterRequests.MeterStatExtended(),
            )
        )

        // This is stored before the response is checked, so it holds these extras even when the
        // call then throws.
        lastExtrasToDisplay = extras
        // Same single-response rule as in changeTariff: only the status request should answer.
        val responseMessage: MeterStatusExtended? = if (responses.getAll().isEmpty()) {
            null
        } else {
            if (responses.getAll().size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.getAll().size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.getAll().size}"
                )
            }
            val data = responses.getAll()[0]
            if (data !is MeterStatusExtended) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, " +
                        "expected ${MeterStatusExtended::class.simpleName}."
                )
            }
            data
        }
        if (responseMessage == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }

        return responseMessage.toMeter(getMoneyDecimalDigits())
    }

    /**
     * This builds one SetExtra request carrying the sum of all extras, not one request per item.
     * An empty list sums to Price.ZERO.
     */
    private suspend fun createExtraRequest(extras: List<ExtraItem>): Request {
        // On Norway firmware the part payments already paid as extra 1 are added to the total.
        val total = extras.fold(Price.ZERO) { acc, extra ->
            acc + extra.price
        }.let { item ->
            if (getFirmware().isNorway()) {
                // Part payments already paid as extra 1 are converted with the meter's money
                // decimal digits before being added to the total.
                val partPayments = norPartPaymentsCache.get()
                item + createPrice(partPayments.tripExtras1Paid, getMoneyDecimalDigits())
            } else {
                item
            }
        }
        // Now check the value to make sure it's not going to be too big.
        if (total.amount.toInt() > 99999) {
            throw TaximeterAPIException("Total extras is too big, max is 99999")
        }

        val digitaxTotal = total.normalizeToDigitaxDecimalDigits()
        return TaximeterRequests.SetExtra(digitaxTotal, 5)
    }

    /**
     * This holds the extras from the last setExtras call and is null until the first call.
     */
    internal val extras: List<ExtraItem>?
        get() = lastExtrasToDisplay
}
