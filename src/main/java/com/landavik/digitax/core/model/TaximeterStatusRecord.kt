/*
 * Groups a taximeter's trip counters, tariff, prices, distance, time and counting mode; only the
 * two trip-count fields can change after construction.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.model.CountingMode

data class TaximeterStatusRecord(
    var currentTripId: Int,
    var totalNumberOfTrips: Int,
    val currentTariff: Int,
    val priceToPay: Price,
    val totalPriceOfTrip: Price,
    val totalDistance: Distance,
    val currentTime: CurrentTime,
    val countingMode: CountingMode
)
