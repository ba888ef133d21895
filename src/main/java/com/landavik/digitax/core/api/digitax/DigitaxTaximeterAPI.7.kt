package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.model.CountryVersion
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.misc.TaximeterLocalization
import com.landavik.digitax.core.model.TaximeterInformation
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Taximeter API that keeps recent taximeter messages cached. Emptied shifts and the shift list use
 * a timestamp guarded by a mutex, and the other messages use CachedValue.
 */
class DigitaxTaximeterAPI : TaximeterAPI() {
    // Keep caches of some common messages, forcing to call with negative value will force update
    private var emptiedShiftsCache: EmptiedShifts? = null
    private var emptiedShiftsCacheUpdatedMs = 0L

    private var shiftListCache: ShiftList? = null
    private var shiftListCacheUpdatedMs = 0L

    private val helper: TaximeterClientHelper
    private val transporterHeaderCache: CachedValue<TransporterHeader>
    private val taximeterIdCache: CachedValue<String>
    private val taximeterChecksumsCache: CachedValue<TaximeterChecksums>
    private var generalInformationCache: CachedValue<GeneralInformation>
    private val emptiedShiftsMutex = Mutex()
    private val shiftListMutex = Mutex()

    /**
     * Returns the cached EmptiedShifts if it is at most freshDurationMs old, otherwise asks the
     * taximeter once. An empty, multiple or wrong-typed reply throws TaximeterAPIException and
     * leaves the cache as it was.
     */
    private suspend fun ensureUpdatedEmptiedShifts(freshDurationMs: Long): EmptiedShifts {
        // Holding the lock across the request means concurrent callers send only one request. A
        // waiting caller then sees the newly stored value.
        emptiedShiftsMutex.withLock {
            val cache = emptiedShiftsCache
            // For example, if the cache was updated at 1000 ms and now is 1500 ms, a
            // freshDurationMs of 600 returns the cache (500 <= 600), while 400 refetches.
            if (System.currentTimeMillis() - emptiedShiftsCacheUpdatedMs <= freshDurationMs && cache != null)
                return cache
            val responses = helper.queueMultiple(
                listOf<Request>(SwedishRequests.GetShiftsEmptied())
            )
            // Exactly one response of the expected type is accepted
            val data: TaximeterMessageData? = if (responses.all.isEmpty()) {
                // An empty reply becomes null here and is reported as "No response" below.
                null
            } else {
                if (responses.all.size > 1)
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                if (responses.all.size <= 0)
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only " +
                                responses.all.size
                    )
                val item = responses.all[0] as TaximeterMessageData
                if (item !is EmptiedShifts)
                    throw TaximeterAPIException(
                        "Response is of wrong type " +
                                "${item::class.simpleName}, expected ${EmptiedShifts::class.simpleName}."
                    )
                item
            }
            if (data == null) throw TaximeterAPIException(
                "No response from taximeter client"
            )
            val updated = data as EmptiedShifts
            emptiedShiftsCache = updated
            // The timestamp is taken after the reply arrives, so freshness counts from receipt
            // rather than from sending.
            emptiedShiftsCacheUpdatedMs = System.currentTimeMillis()
            println("Refreshed")
            return updated
        }
    }

    /**
     * Same cache-or-fetch rules as ensureUpdatedEmptiedShifts, applied to ShiftList.
     */
    private suspend fun ensureUpdatedShiftList(freshDurationMs: Long): ShiftList {
        shiftListMutex.withLock {
            val cache = shiftListCache
            if (System.currentTimeMillis() - shiftListCacheUpdatedMs <= freshDurationMs && cache != null)
                return cache
            val responses = helper.queueMultiple(
                listOf<Request>(SwedishRequests.GetListOfShiftNumbers())
            )
            // Exactly one response of the expected type is accepted
            val data: TaximeterMessageData? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1)
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                if (responses.all.size <= 0)
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only " +
                                responses.all.size
                    )
                val item = responses.all[0] as TaximeterMessageData
                if (item !is ShiftList)
                    throw TaximeterAPIException(
                        "Response is of wrong type " +
                                "${item::class.simpleName}, expected ${ShiftList::class.simpleName}."
                    )
                item
            }
            if (data == null) throw TaximeterAPIException(
                "No response from taximeter client"
            )
            val updated = data as ShiftList
            shiftListCache = updated
            shiftListCacheUpdatedMs = System.currentTimeMillis()
            return updated
        }
    }

    private suspend fun getLocalization(): TaximeterLocalization {
        return when (getFirmware().country) {
            CountryVersion.Sweden -> TaximeterLocalization.Sweden
            else -> TaximeterLocalization.Sweden
        }
    }

    override suspend fun getTaximeterInformation(): TaximeterInformation {
        val info = generalInformationCache.get()
        val checksums =
            taximeterChecksumsCache.get()
        val taximeterId = taximeterIdCache.get()
        // The transporter header is only requested when the firmware supports it. Otherwise the
        // transporter number is an empty string.
        val transporterNumber = if (getFirmware().supportTransporterHeader)
            transporterHeaderCache.get().organisationNumber else ""
        return TaximeterInformation(
            info.vehicleID,
            info.driverID.toInt(),
            info.version,
            transporterNumber,
            taximeterId,
            info.taximeterKConstant.toString(),
            checksums,
        )
    }
}
