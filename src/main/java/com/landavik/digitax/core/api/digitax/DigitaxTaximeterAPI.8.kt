package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.toUInt16
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.Shift
import java.text.ParseException
import kotlinx.coroutines.flow.Flow

class DigitaxTaximeterAPI(
    private val helper: TaximeterClientHelper,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val lastCompletedTripCache: CachedValue<TripDetail>,
    private val openedShiftDetailsCache: CachedValue<OpenedShiftDetails>,
) : TaximeterAPI() {

    @Throws(TaximeterAPIException::class)
    override suspend fun openShift(carID: Int, driverID: Int): Shift {
        // Only the upper bound is checked, so the ID fits in 16 bits as an unsigned value; toShort
        // keeps the low 16 bits, e.g. 40000 becomes -25536, which has the same bit pattern.
        if (carID > UShort.MAX_VALUE.toInt()) {
            throw TaximeterAPIException("CarID need to be smaller than ${UShort.MAX_VALUE}")
        }
        val requests = buildList {
            // SetCarNumber is queued before OpenShift only when the firmware reports support for
            // it.
            if ((getFirmware() as DigitaxVersion).supportSetCarNumber) {
                add(
                    SwedishRequests.SetCarNumber(
                        carNumber = UInt16(carID.toShort())
                    )
                )
            }
            val id = driverID.toString()
            add(TaximeterRequests.OpenShift(id = id))
            add(TaximeterRequests.OpenedShiftDetail())
            add(TaximeterRequests.GeneralInfo())
        }

        val responses = helper.queueMultiple(requests = requests)
        if (responses.all.size <= 0) {
            throw TaximeterAPIException(
                "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
            )
        }
        // Only the first response is read and it must be OpenedShiftDetails; any later responses
        // are ignored.
        val data = responses.all[0]
        if (data !is OpenedShiftDetails) {
            throw TaximeterAPIException(
                "Response is of wrong type ${data.javaClass.kotlin.simpleName}, expected ${OpenedShiftDetails::class.simpleName}."
            )
        }
        return data.toShift()
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun closeShift(breakTimeMinutes: Int): Shift {

        val requests = buildList {
            // With extended shift data support, break time and a zero taximeter time are queued
            // before CloseShift.
            if ((getFirmware() as DigitaxVersion).supportExtendedShiftData) {
                add(
                    SwedishRequests.SetExtendedShiftData(
                        breakTime = breakTimeMinutes.toUInt16(),
                        taximeterTime = UInt32(0)
                    )
                )
            }
            add(TaximeterRequests.CloseShift())
            add(TaximeterRequests.GeneralInfo())
            add(TaximeterRequests.LastClosedShift())
        }

        // The last shift details in the responses describe the shift that was just closed.
        val details = helper.queueMultiple(requests = requests)
            .all
            .lastOrNull { it is ShiftDetails } as? ShiftDetails
            ?: throw TaximeterAPIException("Failed to retrieve shift.")
        return details.toShift()
    }

    /**
     * Served from the opened-shift cache when useCache allows; null when it yields no details.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun getOpenShift(useCache: Boolean): Shift? =
        openedShiftDetailsCache.getOrNull(useCache = useCache)?.toShift()

    @Throws(TaximeterAPIException::class, ParseException::class)
    override suspend fun getLastClosedShift(): Shift {
        val responses = helper.queueMultiple(requests = listOf(TaximeterRequests.LastClosedShift()))
        // An empty response list becomes null and is rejected below as "No response".
        val details: ShiftDetails? = if (responses.all.isEmpty()) {
            null
        } else {
            // Exactly one response is accepted, since only one request was queued.
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val data = responses.all[0]
            if (data !is ShiftDetails) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, expected ${ShiftDetails::class.simpleName}."
                )
            }
            data
        }
        if (details == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }
        return details.toShift()
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun emptyClosedShifts(): Flow<EmptyShiftProgress> =
        when ((getFirmware() as DigitaxVersion).supportGetShiftList) {
            false -> emptyShiftBehaviour.emptyClosedShiftsWithoutShiftList()
            true -> emptyShiftBehaviour.emptyClosedShiftsWithShiftList()
        }

    suspend fun emptyShift(bucket: Byte): Flow<EmptyShiftProgress.Item> {
        return emptyShiftBehaviour.emptyShiftBucket(bucket, -1)
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun nextClosedTripID(): Int {
        val lastTrip = lastCompletedTripCache.get()
        // The next trip ID is one past the last completed trip, e.g. trip 41 gives 42.
        return lastTrip.tripNumber.toInt() + 1
    }

}
