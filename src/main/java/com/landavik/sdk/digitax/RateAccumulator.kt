/*
 * Folds a stream of trip status records into per-tariff MeasuredRate totals and turns them into
 * rate details. The first record only anchors the start. After that, a segment is accumulated only
 * when the tariff, trip or counting mode changes; it runs from the last stored record to the new
 * one, which then becomes the last. Overall distance, time and fare come from the first and last
 * stored records, so they reach only up to the most recent change.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.Price
import java.util.Objects

typealias AccumulatedRates = Map<Int, MeasuredRate>

/**
 * With a null tariffRates, every tariff counts as paid, and result() builds a TariffRate from the
 * id alone for each tariff.
 */
class RateAccumulator(private val tariffRates: List<TariffRate>? = null) {

    private var _firstRecord: TripStatusRecord? = null
    private var _lastRecord: TripStatusRecord? = null

    private val _rates = mutableMapOf<Int, MeasuredRate>()
    // A read-only view of the live map, so it reflects later additions.
    val rates: AccumulatedRates get() = _rates

    // Returns total distance in meters
    fun totalDistanceInMeters(): Long {
        val lastRecord = _lastRecord?.distance?.meters ?: 0L
        val firstRecord = _firstRecord?.distance?.meters ?: 0L
        return lastRecord - firstRecord
    }

    // Returns total time in seconds
    fun totalTimeInSeconds(): Long {
        val lastRecord = _lastRecord?.time ?: 0L
        val firstRecord = _firstRecord?.time ?: 0L
        // Integer division truncates, so a 2500 ms span gives 2 s.
        return (lastRecord - firstRecord) / 1000
    }

    // Get the total cost
    fun totalCost(): Price {
        return _lastRecord?.totalFarePrice ?: Price(0L)
    }

    /** Calculates the [MeterStatusDetails.RateDetail] data from the rates accumulated so far
     * @param useCountingStrategy Specifies which algorithm to use in order to calculate running time and meters
     * @return the calculated [MeterStatusDetails.RateDetail] data
     */
    fun result(useCountingStrategy: Boolean = false): List<MeterStatusDetails.RateDetail> {
        return resultUsingRates(tariffRates ?: emptyList(), useCountingStrategy)
    }

    private fun resultUsingRates(tariffRates: List<TariffRate>, useCountingStrategy: Boolean = false): List<MeterStatusDetails.RateDetail> {
        val tariffRateMap = tariffRates.associateBy { it.rateId }

        // mutableMapOf keeps insertion order, so details come out in the order tariffs were first
        // accumulated. A tariff missing from the price list gets a TariffRate built only from its
        // id.
        return _rates.map { (rateNumber, rate) ->
            val tariffRate = tariffRateMap[rateNumber] ?: TariffRate(rateNumber)

            // The counting strategy estimates time from the share of time-counting segments; the
            // default uses the measured paid time. Both derive distance from the fare left after
            // the time cost, and the default truncates that distance to whole meters.
            val (distance, time) = if (useCountingStrategy) {
                rate.calcDistanceBasedOnTimeCount(
                    tariffRate.pricePerKm.amount.toDouble(),
                    tariffRate.pricePerHour.amount.toDouble()
                ) to rate.calcTimeBasedOnTimeCount()
            } else {
                rate.calcDistanceBasedOnTime(
                    tariffRate.pricePerKm.amount.toDouble(),
                    tariffRate.pricePerHour.amount.toDouble()
                ).toLong() to rate.paidTimeInSeconds
            }

            MeterStatusDetails.RateDetail(rateNumber.toLong(), distance, time)
        }
    }

    fun addTripStatusData(data: TripStatusRecord) {
        // The first record sets both anchors and adds nothing, since no segment exists yet.
        val lastRecord = _lastRecord ?: run {
            _firstRecord = data
            _lastRecord = data
            return
        }

        val tariffIdChanged = lastRecord.tariffId != data.tariffId
        val tripChanged = lastRecord.tripId != data.tripId
        val countingModeChanged = lastRecord.countingMode != data.countingMode

        // Records are only accumulated when the tariff, the trip or the counting mode changes
        if (tariffIdChanged || tripChanged || countingModeChanged) {

            // Keep the previous tariff unless it is a zero cost one, then use the new tariff
            val tariffId = if (isNotZeroCostTariff(lastRecord.tariffId))
                lastRecord.tariffId
            else
                data.tariffId

            // The counting mode of the previous record decides which paid counters grow, because
            // the segment ran under that mode.
            _rates.computeKtx(tariffId) { _, rate ->
                val rate = (rate ?: MeasuredRate(tariffId)).also {
                    when (lastRecord.countingMode) {
                        CountingMode.Distance -> {
                            // Deltas run from the last stored record to the new one, so unchanged
                            // records in between are skipped, not summed.
                            it.paidDistanceInMeters += data.distance.meters - lastRecord.distance.meters
                            it.paidDistanceCount++
                            it.paidDistanceAndTimeCount++
                        }
                        CountingMode.WaitingTime -> {
                            // Each segment's seconds are truncated separately, so two 1500 ms
                            // segments add 2 s even though together they span 3 s.
                            it.paidTimeInSeconds += (data.time - lastRecord.time) / 1000
                            it.paidTimeCount++
                            it.paidDistanceAndTimeCount++
                        }
                        CountingMode.WaitingTimeAndDistance -> {
                            it.paidDistanceInMeters += data.distance.meters - lastRecord.distance.meters
                            it.paidTimeInSeconds += (data.time - lastRecord.time) / 1000
                            it.paidDistanceCount++
                            it.paidTimeCount++
                            it.paidDistanceAndTimeCount++
                        }
                        // Unknown and any other mode add no paid values or counts, but the totals
                        // below still grow.
                        CountingMode.Unknown -> {
                            log.debug(
                                "TripService",
                                "Unknown counting mode, This should never happen"
                            )
                        }
                        else -> {
                        }
                    }
                    it.totalDistanceInMeters += data.distance.meters - lastRecord.distance.meters
                    it.totalTimeInSeconds += (data.time - lastRecord.time) / 1000
                    it.measuredCost += data.totalFarePrice - lastRecord.totalFarePrice
                }
                rate
            }

            // Because the anchor only advances here, the next change measures from the start of
            // the current segment.
            _lastRecord = data
        }
    }

    // Behaves like Map.compute: a non-null result is stored and a null result removes the key. The
    // lambda above always returns a rate, so the entry is always stored.
    private fun <K, V> MutableMap<K, V>.computeKtx(key: K, remappingFunction: (K, V?) -> V?): V? {
        Objects.requireNonNull(remappingFunction)
        val oldValue: V? = get(key)
        val newValue: V? = remappingFunction(key, oldValue)

        return if (newValue != null) {
            put(key, newValue) // set/overwrite new value
            newValue
        } else {
            if (oldValue != null || containsKey(key)) {
                // remove the existing mapping
                remove(key)
            }
            null
        }
    }

    // True when no tariff rates are known, or the tariff has both a positive km price and hour price
    private fun isNotZeroCostTariff(tariffId: Int): Boolean {
        // A tariff id absent from a known list counts as zero cost, so its segments are charged to
        // the incoming tariff.
        val rates = tariffRates ?: return true
        val rate = rates.firstOrNull { it.rateId == tariffId } ?: return false
        return rate.pricePerKm.amount.toDouble() > 0.0 && rate.pricePerHour.amount.toDouble() > 0.0
    }
}
