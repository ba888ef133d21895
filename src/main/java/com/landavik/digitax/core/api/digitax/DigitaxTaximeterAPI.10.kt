package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.CurrentOdometerValue
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.OdometerValue
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Speed
import com.landavik.digitax.core.model.TaximeterStatusRecord
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Instances come only from create, as the constructor is private.
 */
class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
    internal val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
    private val scope: CoroutineScope
) : TaximeterAPI(config) {

    private val helper = TaximeterClientHelper(taximeterClient)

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

    private val meterStatusExtendedCache: CachedValue<MeterStatusExtended> = CachedValue(
        diffThresholdInMs = 1500,
        getFreshValueMethod = {
            getMeterStatusExtended()
        }
    )

    private val meterStatusDetailsCache: CachedValue<MeterStatusDetails> = CachedValue(
        diffThresholdInMs = 1500,
        getFreshValueMethod = {
            getMeterStatusDetails()
        }
    )

    private val lastCompletedTripExCache: CachedValue<TripDetailEx> = CachedValue(diffThresholdInMs = 1500, getFreshValueMethod = {
        getLastCompletedTripEx()
    })

    suspend fun getMeterStatusExtended(): MeterStatusExtended {
        return helper.queueMultiple<MeterStatusExtended>(listOf(TaximeterRequests.GetMeterStatusExtended))
            .getSingle<MeterStatusExtended>()
    }

    suspend fun getMeterStatusDetails(): MeterStatusDetails {
        return helper.queueMultiple<MeterStatusDetails>(listOf(TaximeterRequests.GetMeterStatusDetails))
            .getSingle<MeterStatusDetails>()
    }

    suspend fun getTaximeterStatusRecord(useCache: Boolean): TaximeterStatusRecord {
        // The firmware check runs before any status request, so unsupported firmware fails without
        // sending one.
        val firmware = getFirmware(true)
        if (!firmware.supportMeterStatusDetails) {
            throw TaximeterAPIException("Firmware does not support detailed meter status")
        }

        // The refresh step runs only in cached mode. With useCache false, get(false) alone
        // supplies the value.
        if (useCache) {
            meterStatusExtendedCache.updateIfNecessary()
        }
        val meterStatusExtended = meterStatusExtendedCache.get(useCache)

        if (useCache) {
            meterStatusDetailsCache.updateIfNecessary()
        }
        val meterStatusDetails = meterStatusDetailsCache.get(useCache)

        // Read without reset, as andReset defaults to false.
        val odometerValue = getOdometer()

        return TaximeterStatusRecord(
            tariff = if (meterStatusExtended.status == MeterState.Stopped) {
                0
            } else {
                meterStatusExtended.tariffValue.toInt()
            },
            lastClosedTripID = nextClosedTripID(),
            lastTariffChangeID = meterStatusDetails.totalNumberOfTrips.toInt(),
            startPrice = createPrice(
                meterStatusExtended.fareAmount.toInt(),
                moneyDecimalDigits
            ),
            totalPrice = createPrice(
                meterStatusDetails.fareAmount.toInt(),
                moneyDecimalDigits
            ),

            // Prefer the total distance when the firmware reports it
            distance = odometerValue.totalDistance ?: odometerValue.distance,
            dateAndTime = meterStatusDetails.currentTime,
            countingMode = meterStatusExtended.countingMode
        )
    }

    /**
     * andReset is sent as a UInt8 flag, 1 to reset and 0 to read only. The reply type and the
     * fields filled depend on the firmware.
     */
    private suspend fun getOdometer(andReset: Boolean = false): OdometerValue {
        try {
            val firmware = getFirmware()

            return when (firmware.firmware) {
                DigitaxFirmware.SVE06 -> {
                    val responses = helper.queueMultiple<CurrentOdometerValue.SVE06>(
                        listOf<Request>(
                            TaximeterRequests.GetOdometer((if (andReset) 1 else 0).toUInt8())
                        )
                    )
                    // Exactly one response of the expected type is accepted
                    val data = if (responses.all.isEmpty()) {
                        // An empty reply list becomes null, so the elvis below throws "No response
                        // from taximeter client".
                        null
                    } else {
                        // A second reply is rejected rather than ignored.
                        if (responses.all.size > 1) {
                            throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                        }
                        if (responses.all.size <= 0) {
                            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                        }
                        val single: TaximeterMessageData = responses.all[0]
                        // A reply of another message type is rejected, naming both types.
                        if (single !is CurrentOdometerValue.SVE06) {
                            throw TaximeterAPIException("Response is of wrong type " + single.javaClass.kotlin.simpleName
                                    + ", expected " + CurrentOdometerValue.SVE06::class.simpleName + ".")
                        }
                        single
                    } ?: throw TaximeterAPIException("No response from taximeter client")
                    data.run {
                        // SVE06 replies carry no total, maximum or hired distance, so only
                        // distance and speed are set.
                        OdometerValue(
                            distance = Distance(meters = distanceInMeters ),
                            speed = Speed(metersPerHour = speedInMetersPerHour)
                        )
                    }
                }

                // SVM05 and NOR05 share one reply type and are read the same way.
                DigitaxFirmware.SVM05, DigitaxFirmware.NOR05 -> {
                    val responses = helper.queueMultiple<CurrentOdometerValue.SVM05>(
                        listOf<Request>(TaximeterRequests.GetOdometer((if (andReset) 1 else 0).toUInt8())
                        )
                    )
                    // Exactly one response of the expected type is accepted
                    val data = if (responses.all.isEmpty()) {
                        // An empty reply list becomes null, so the elvis below throws "No response
                        // from taximeter client".
                        null
                    } else {
                        if (responses.all.size > 1) {
                            throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                        }
                        if (responses.all.size <= 0) {
                            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                        }
                        val single: TaximeterMessageData = responses.all[0]
                        if (single !is CurrentOdometerValue.SVM05) {
                            throw TaximeterAPIException("Response is of wrong type " + single.javaClass.kotlin.simpleName
                                    + ", expected " + CurrentOdometerValue.SVM05::class.simpleName + ".")
                        }
                        single
                    } ?: throw TaximeterAPIException("No response from taximeter client")
                    data.run {
                        OdometerValue(
                            distance = Distance(meters = distanceInMeters),
                            speed = Speed(metersPerHour = speedInMetersPerHour),
                            maxSpeed = Speed(metersPerHour = maxSpeedInMetersPerHour),
                            totalDistance = Distance(totalDistance),
                            totalDistanceHired = Distance(meters = totalDistanceHired)
                        )
                    }
                }
            }

        }
        catch (e: Exception) {
            throw TaximeterAPIException("Failed to get odometer value", e)
        }
    }

    override suspend fun getLastClosedTrip(): EndedTrip {
        // The trip is converted with the current moneyDecimalDigits, so amounts follow the meter's
        // decimal setting.
        return lastCompletedTripExCache.get(false).run {
            EndedTrip.from(this, moneyDecimalDigits)
        }
    }

    private suspend fun getLastCompletedTripEx(): TripDetailEx {
        return helper.queueMultiple<TripDetailEx>(listOf(
            TaximeterRequests.GetLastCompletedTripEx
        ))
        .getSingle<TripDetailEx>()
    }

    /**
     * Converts a price to the meter's integer minor units. For example, 12.34 becomes 1234 with
     * Cents and 12340 with Mills.
     */
    private fun Price.normalizeToDigitaxDecimalDigits(): UInt32 {
        return UInt32(
            when (moneyDecimalDigits) {
                MoneyDecimalDigits.Cents -> scaleBy(2).amount.toDouble() * 100
                MoneyDecimalDigits.Mills -> scaleBy(3).amount.toDouble() * 1000
                MoneyDecimalDigits.None -> scaleBy(0).amount.toDouble()
            }.roundToInt()
        )
    }


}
