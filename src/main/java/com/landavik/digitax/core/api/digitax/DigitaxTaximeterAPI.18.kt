package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.messages.BinaryData
import com.landavik.digitax.core.api.digitax.messages.CurrentFare
import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.Price
import kotlinx.coroutines.CoroutineScope

@Suppress("LargeClass")
class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
    private val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val scope: CoroutineScope,
) : TaximeterAPI(config) {
    /**
     * The constructor is private, so instances come only from create.
     */
    companion object {
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope,
        ): DigitaxTaximeterAPI =
            DigitaxTaximeterAPI(
                config = config,
                taximeterClient = taximeterClient,
                digitaxShiftAPI = digitaxShiftAPI,
                emptyShiftBehaviour = emptyShiftBehaviour,
                scope = scope,
            )
    }

    /**
     * Lets the empty-shift behaviour download, empty and list shifts through this API's helper and
     * firmware lookup.
     */
    private inner class DigitaxEmptyShiftDelegate(
        private val shiftAPI: DigitaxShiftAPI,
    ) : DigitaxEmptyShiftBehaviour.Delegate {
        private var invalidateEmptiedShifts = false

        override suspend fun downloadShiftData(bucket: Byte): ShiftData? {
            // The shift report is requested for one bucket and must come back as exactly one raw
            // BinaryData response.
            val binaryData =
                helper.queueMultiple(
                    listOf(
                        SwedishRequests.GetShiftReport(
                            bucket = bucket,
                        ),
                    ),
                ).requireSingle<BinaryData>()
            val mapper = MessageMapper()
            return try {
                // NOR05 firmware cannot download shift data. On SVM05 and SVE06 the parsed shift
                // also gets the raw bytes through setAllData, whichever branch returns.
                when (getFirmware().firmware) {
                    DigitaxFirmware.SVM05 ->
                        mapper.read<ShiftData.SVM05>(ShiftData.SVM05::class, BinaryReader(binaryData.data), true)
                    DigitaxFirmware.SVE06 ->
                        mapper.read<ShiftData.SVE06>(ShiftData.SVE06::class, BinaryReader(binaryData.data), true)
                    DigitaxFirmware.NOR05 ->
                        throw TaximeterAPIException("Firmware doesn't support downloading shift data from taximeter.")
                }.apply { setAllData(binaryData.data) }
            } catch (ex: IllegalArgumentException) {
                // Parse failures raised as IllegalArgumentException get this message. Any other
                // exception while reading is reported as too little data.
                throw TaximeterAPIException("Could not parse shift data. Exception: $ex")
            } catch (ex: Exception) {
                throw TaximeterAPIException("Could not parse shift data, not enough data. Exception: $ex")
            }
        }

        override suspend fun clearShift(bucket: Byte) {
            helper.queueNoResponse(
                SwedishRequests.SetShiftEmptied(
                    bucket = bucket,
                ),
            )
            // Set only after the empty request call has returned without throwing.
            invalidateEmptiedShifts = true
        }

        /**
         * The argument is 20 * 1_000L = 20 000, passed as a Long.
         */
        override suspend fun getShiftList(): ShiftList? = ensureUpdatedShiftList(20 * 1_000L)
    }

    /**
     * The shift delegate is an inner class, so it reaches helper and getFirmware through this
     * instance.
     */
    private val helper =
        TaximeterClientHelper(
            config = config,
            taximeterClient = taximeterClient,
            emptyShiftBehaviour = emptyShiftBehaviour,
            shiftDelegate = DigitaxEmptyShiftDelegate(digitaxShiftAPI),
            scope = scope,
        )

    /**
     * Uses the same helper instance as the rest of this API.
     */
    internal val paymentHelper = DigitaxPaymentHelper(config, helper)

    override suspend fun getTime(): CurrentTime =
        helper.queueMultiple(listOf(SetupRequests.GetClock())).requireSingle<CurrentTime>()

    override suspend fun getTotalFare(): Price {
        // A meter that is for hire has no running fare.
        if (getMeterStatus().isForHire) return Price.ZERO
        // The raw amount is narrowed with toInt(), so it must fit in an Int.
        return helper.queueMultiple(listOf(TaximeterRequests.GetCurrentFare()))
            .requireSingle<CurrentFare>()
            .let { createPrice(it.amount.toInt(), getMoneyDecimalDigits()) }
    }

    suspend fun downloadTariff(
        taximeterVersion: String,
        vehicleID: String,
        organizationNumber: String,
        crc: String,
    ) = digitaxShiftAPI.downloadTariff(
        taximeterVersion,
        vehicleID,
        organizationNumber,
        crc,
    )

    // Expects exactly one response of type T; no response at all is an error too.
    private inline fun <reified T : TaximeterMessageData> Responses.requireSingle(): T {
        // An empty response list becomes null here and ends up as the "No response" error at the
        // end.
        val data: TaximeterMessageData? =
            if (all.isEmpty()) {
                null
            } else {
                // More than one response is an error even when the first one has the expected
                // type.
                if (all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (all.size <= 0) {
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only ${all.size}",
                    )
                }
                val item: TaximeterMessageData = all[0]
                if (item !is T) {
                    throw TaximeterAPIException(
                        "Response is of wrong type ${item.javaClass.kotlin.simpleName}, expected ${T::class.simpleName}.",
                    )
                }
                item
            }
        return (data ?: throw TaximeterAPIException("No response from taximeter client")) as T
    }
}
