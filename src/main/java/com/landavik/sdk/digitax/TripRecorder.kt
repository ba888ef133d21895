/*
 * Turns each taximeter status record into a TripStatusRecord and feeds it to a RateAccumulator
 * built from the tariff rates. It can also keep the converted records. reset swaps in a fresh list
 * and accumulator but keeps the same tariff rates. printResult logs the accumulator's totals and
 * the prices for its two result strategies.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.TaximeterStatusRecord

class TripRecorder(
    private val keepRecordsOfTrip: Boolean = false,
    private val printLogs: Boolean = false,
    private var tariffRates: List<TariffRate>? = null
) {

    /**
     * reset replaces this list rather than clearing it, so a reference earlier taken from records
     * keeps the old entries and sees no new ones.
     */
    private var _records = mutableListOf<TripStatusRecord>()
    private var _rateAccumulator = RateAccumulator(tariffRates)
    val records: List<TripStatusRecord> get() = _records
    val rateAccumulator: RateAccumulator get() = _rateAccumulator

    /**
     * Every record reaches the accumulator whatever keepRecordsOfTrip says; the stored copy and
     * the accumulated copy are separate conversions.
     */
    fun addRecord(record: TaximeterStatusRecord) {
        log("Record Trip: $record")
        if (keepRecordsOfTrip) {
            _records.add(record.asTripStatusRecord())
        }
        rateAccumulator.addTripStatusData(record.asTripStatusRecord())
    }

    fun reset() {
        _records = mutableListOf()
        _rateAccumulator = RateAccumulator(tariffRates)
    }

    private fun TaximeterStatusRecord.asTripStatusRecord(): TripStatusRecord {
        log("TaximeterStatusRecord: $this")
        return TripStatusRecord(
            tripId = currentTripId,
            totalNumberOfTrips = totalNumberOfTrips,
            countingMode = countingMode,
            tariffId = currentTariff,
            currentFarePrice = priceToPay,
            totalFarePrice = totalPriceOfTrip,
            distance = totalDistance,
            time = currentTime.asDate.time
        )
    }

    /**
     * Gated by printLogs, while printResult calls log.debug directly and so always logs.
     */
    private fun log(message: String) {
        if (this.printLogs) {
            log.debug(TAG, message)
        }
    }

    fun printResult() {
        val acc = _rateAccumulator
        log.debug(TAG, "Result of trip")
        log.debug(TAG, "--- Result of trip ---")
        log.debug(TAG, "Acc Total Length: ${acc.totalDistanceInMeters()} meters")
        log.debug(TAG, "Acc Total Time: ${acc.totalTimeInSeconds()} seconds")

        // A rate with no matching TariffRate is printed with zero prices.
        acc.rates.forEach { (key, value) ->
            val rateDetails = tariffRates?.find { it.rateId == key }
            if (rateDetails != null) {
                value.print(rateDetails.pricePerKm.toDouble(), rateDetails.pricePerHour.toDouble())
            } else {
                value.print(0.0, 0.0)
            }
        }

        log.debug(TAG, "--- Strategy: Count ---")
        acc.result(true).forEach { rate ->
            val tariffRate = tariffRates?.find { it.rateId.toLong() == rate.tariffId }
            // The price is kilometres times pricePerKm plus hours times pricePerHour; for example,
            // 2500 m and 600 s at 10 per km and 300 per hour gives 2.5·10 + (600/3600)·300 = 25 +
            // 50 = 75. An unmatched tariff logs 0.
            val price = if (tariffRate != null) {
                (rate.distancePaidMeters / 1000.0) * tariffRate.pricePerKm.toDouble() + (rate.timePaidSeconds / 3600.0) * tariffRate.pricePerHour.toDouble()
            } else {
                0
            }
            log.debug(TAG, "Rate: $rate, $price kr")
        }

        log.debug(TAG, "--- Strategy: Time ---")
        acc.result(false).forEach { rate ->
            val tariffRate = tariffRates?.find { it.rateId.toLong() == rate.tariffId }
            val price = if (tariffRate != null) {
                (rate.distancePaidMeters / 1000.0) * tariffRate.pricePerKm.toDouble() + (rate.timePaidSeconds / 3600.0) * tariffRate.pricePerHour.toDouble()
            } else {
                0
            }
            log.debug(TAG, "Rate: $rate, $price kr")
        }
    }

    companion object {
        const val TAG = "TripRecorder"
    }
}
