/*
 * Holds the distance, time and fare measured while one tariff was active, and works back from that
 * fare to how much distance or time it paid for. Each calc method subtracts the cost of one
 * dimension at the given price, clamps a negative remainder to zero, and converts what is left
 * into the other dimension.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.Price
import kotlin.math.floor

data class MeasuredRate(
    val tariffId: Int,
    var totalDistanceInMeters: Long = 0,
    var totalTimeInSeconds: Long = 0,
    var paidDistanceInMeters: Long = 0,
    var paidTimeInSeconds: Long = 0,
    var measuredCost: Price = Price(0.0),
    var paidDistanceCount: Long = 0,
    var paidTimeCount: Long = 0,
    var paidDistanceAndTimeCount: Long = 0
) {
    companion object {
        const val TAG = "TripRecorder"
    }

    private fun costByMeasuredDistance(rateKmPrice: Double) = rateKmPrice * (paidDistanceInMeters / 1000.0)
    private fun costByMeasuredTime(rateHourPrice: Double) = rateHourPrice * (paidTimeInSeconds / 3600.0)

    /**
     * Share of segments that counted time, as a whole percent rounded down; with no segments the
     * division is 0/0, giving NaN, which converts to 0.
     */
    private val paidTimePercent: Long
        get() {
            return floor(((paidTimeCount * 100.0) / paidDistanceAndTimeCount)).toLong()
        }
    private val paidDistancePercent: Long
        get() {
            return floor(((paidDistanceCount * 100.0) / paidDistanceAndTimeCount)).toLong()
        }

    /**
     * For example, 600 s total with 1 of 3 segments counting time gives floor(33.3) = 33 %, and
     * round(600 * 0.33) = 198 s.
     */
    fun calcTimeBasedOnTimeCount(): Long {
        return Math.round(totalTimeInSeconds * (paidTimePercent / 100.0))
    }

    fun calcDistanceBasedOnTimeCount(
        rateKmPrice: Double,
        rateHourPrice: Double
    ): Long {
        // Removes the cost of the estimated paid time from the fare: a fare of 10 at 30 per hour
        // for 198 s leaves 10 - 1.65 = 8.35, which at 2 per km is 4.175 km, returned as 4175 m.
        var cost =
            measuredCost.amount.toDouble() - rateHourPrice * (totalTimeInSeconds * (paidTimePercent / 100.0)) / 3600.0
        if (cost < 0) cost = 0.0
        // A zero km price yields 0 m instead of dividing by zero.
        return Math.round(1000.0 * (if (rateKmPrice != 0.0) cost / rateKmPrice else 0.0))
    }

    fun calcDistanceBasedOnTime(
        rateKmPrice: Double,
        rateHourPrice: Double
    ): Double {
        // Uses the measured paid time instead: a fare of 10 minus 360 s at 30 per hour leaves 7,
        // which at 2 per km is 3500.0 m.
        var cost = measuredCost.amount.toDouble() - costByMeasuredTime(rateHourPrice)
        if (cost < 0) cost = 0.0
        return (if (rateKmPrice != 0.0) cost / rateKmPrice else 0.0) * 1000
    }


    /**
     * Mirror of calcDistanceBasedOnTime, called only from print: a fare of 10 minus 3000 m at 2
     * per km leaves 4, which at 30 per hour is 480 s.
     */
    private fun calcTimeBasedOnDistance(rateKmPrice: Double,
            rateHourPrice: Double
    ): Double {
        var cost = measuredCost.amount.toDouble() - costByMeasuredDistance(rateKmPrice)
        if (cost < 0) cost = 0.0
        return (if (rateHourPrice != 0.0) cost / rateHourPrice else 0.0) * 3600
    }

    /**
     * Logs every derivation as derived/total so the strategies can be compared.
     */
    fun print(rateKmPrice: Double, rateHourPrice: Double) {
        log.debug(TAG, "Tariff: $tariffId, kmPrice: $rateKmPrice, hourPrice: $rateHourPrice")
        log.debug(TAG, "\tMeasured Cost: $measuredCost")
        log.debug(
            TAG,
            "\tTotal Distance: $totalDistanceInMeters, Total Time: $totalTimeInSeconds"
        )
        log.debug(TAG, "\tPaid Distance: $paidDistanceInMeters, Paid Time: $paidTimeInSeconds")
        log.debug(
            TAG,
            "\tDistance Cost: ${costByMeasuredDistance(rateKmPrice)}, Time Cost: ${
                costByMeasuredTime(rateHourPrice)
            }"
        )
        log.debug(
            TAG,
            "\tCalculated Cost: ${costByMeasuredDistance(rateKmPrice) + costByMeasuredTime(rateHourPrice)}"
        )
        log.debug(
            TAG, "\tcalcDistanceBasedOnTimeCount: Distance: ${
                calcDistanceBasedOnTimeCount(rateKmPrice, rateHourPrice)
            }/$totalDistanceInMeters, Time: ${
                Math.round(
                    totalTimeInSeconds * (paidTimePercent / 100.0)
                )
            }/$totalTimeInSeconds"
        )
        log.debug(
            TAG, "\tcalcDistanceBasedOnTime: Distance: ${
                calcDistanceBasedOnTime(rateKmPrice, rateHourPrice)
            }/$totalDistanceInMeters, Time: $paidTimeInSeconds/$totalTimeInSeconds"
        )
        log.debug(
            TAG, "\tcalcTimeBasedOnDistance: Distance: $paidDistanceInMeters/$totalDistanceInMeters, Time: ${
                calcTimeBasedOnDistance(rateKmPrice, rateHourPrice)
            }/$totalTimeInSeconds"
        )
    }
}
