/*
 * Holds one taximeter reading: status, optional tariff, fare, extra and tip prices, and a message
 * ID.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.model.CountingMode

/**
 * Because details defaults to null, messageID must be passed by name when details is omitted.
 */
data class Meter(
    val status: TaximeterStatus,
    val tariff: Tariff?,
    val farePrice: Price,
    val extraPrice: Price,
    val tipPrice: Price,
    val countingMode: CountingMode,
    val details: MeterDetails? = null,
    val messageID: Int,
)
