/*
 * Immutable tariff description in which every field has a default (zero id, epoch dates, empty
 * strings and collections), so an instance can be built with no arguments.
 */
package com.landavik.digitax.core.api.digitax

import java.util.Date

data class TariffConfig(
    val tariffId: Long = 0L,
    val taximeterType: String = "None",
    val createdDate: Date = Date(0),
    val validFrom: Date = Date(0),
    val validTo: Date = Date(0),
    val tariffCrc: String = "",
    val headerText: String = "",
    val footerText: String = "",
    val rates: List<TariffDefinition.RateDto> = emptyList(),
    val timeControl: Map<String, TariffDefinition.TimeControlDto> = emptyMap()
)
