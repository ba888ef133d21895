/*
 * Holds a meter's detailed state: driver, shift and trip identifiers, status and tariff, and fare,
 * extra and tip amounts split into total, current and paid.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.model.CountingMode

/**
 * Only fare keeps all three amounts non-null; total and paid extra and tip may be null, as may
 * countingMode, tariffNumber and the driver, shift and start-trip identifiers.
 */
data class MeterDetails(
    // data
    val driverId: String?,
    val shiftId: String?,
    val startTripId: String?,
    val currentTripId: String,
    val totalNumberOfTrips: String,
    // status
    val meterStatus: TaximeterStatus,
    val countingMode: CountingMode?,
    val tariffName: Int,
    val tariffNumber: Int?,
    // fare
    val totalFare: Price,
    val currentFare: Price,
    val paidFare: Price,
    // extra
    val totalExtra: Price?,
    val currentExtra: Price,
    val paidExtra: Price?,
    // tip
    val totalTip: Price?,
    val currentTip: Price,
    val paidTip: Price?,

    val usedTariffs: List<MeterStatusDetails.RateDetail>,
)
