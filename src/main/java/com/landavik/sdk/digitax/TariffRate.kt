/*
 * Pairs a rate id with per-km and per-hour prices, zero by default.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.model.Price

data class TariffRate(val rateId: Int, val pricePerKm: Price = Price(0L), val pricePerHour: Price = Price(0L))
