/*
 * Models a taximeter tariff as immutable values: rates with VAT type, rate type and price rows,
 * plus named time-control schedules built from week slots and holidays. Most fields have defaults,
 * so absent values become zero, empty or null.
 */
package com.landavik.digitax.core.api.digitax

data class TariffDefinition(
    val rates: List<RateDto> = emptyList(),
    val timeControl: Map<String, TimeControlDto> = emptyMap()
) {
    data class RateDto(
        val name: String,
        val vatType: VatType,
        val rateType: RateType,
        val calloutTarget: Int = 0,
        val prices: List<RatePriceDto>
    )

    data class RatePriceDto(
        val id: Int = 0,
        val timeControl: String? = null,
        val pricePerKm: Double = 0.0,
        val pricePerHour: Double = 0.0,
        val startPrice: Double = 0.0,
        val minPrice: Double = 0.0,
        val maxPrice: Double = 0.0,
        val onMaxPrice: Int = 0,
        val maxDistanceInKm: Double = 0.0,
        val onMaxDistanceInKm: Int = 0,
        val maxTimeInMin: Double = 0.0,
        val onMaxTimeInMin: Int = 0
    )

    /**
     * This is a plain class rather than a data class, so equality is by reference and it has no
     * copy function. Its lists are nullable despite their empty defaults.
     */
    class TimeControlDto(
        val week: List<WeekItemDto>? = emptyList(),
        val holidays: List<HolidayItemDto>? = emptyList(),
        val generatedHolidays: List<HolidayItemDto>? = emptyList()
    )

    data class WeekItemDto(
        val days: String = "",
        val time: String = ""
    )

    data class HolidayItemDto(
        val name: String = "",
        val date: String? = null,
        val from: String? = null,
        val to: String? = null
    )

    /**
     * Normal, Express and Zero carry -1 rather than a percentage, so vatValue gives no rate for
     * them.
     */
    enum class VatType(val vatValue: Int) {
        Vat0(0),
        Vat6(6),
        Vat10(10),
        Vat12(12),
        Vat24(24),
        Vat25(25),
        Normal(-1),
        Express(-1),
        Zero(-1)
    }

    enum class RateType {
        Breakpoint,
        Sum,
        Fixed
    }
}
