/*
 * Holds one converted taximeter snapshot: trip counters, counting mode, tariff, current and total
 * fares, distance and a time value.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.Price

data class TripStatusRecord(
    var tripId: Int,
    var totalNumberOfTrips: Int,
    var countingMode: CountingMode,
    var tariffId: Int,
    var currentFarePrice: Price,
    var totalFarePrice: Price,
    var distance: Distance,
    var time: Long,
)
