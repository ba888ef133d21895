/*
 * Defines a cache contract for trip status records, with default methods that turn a record into
 * one semicolon-separated text line and back. Implementations store what serialize returns and
 * pass each stored line to parse on read.
 */
package com.landavik.sdk.digitax

import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.Price
import java.io.IOException

interface TripRecorderCache {
    @Throws(IOException::class)
    fun addToCache(record: TripStatusRecord)
    fun readFromCache(): List<TripStatusRecord>
    @Throws(IOException::class)
    fun clearCache()

    /**
     * Fields go in a fixed order that parse reads by index, and counting mode is stored as its
     * ordinal, so reordering CountingMode entries changes what old lines mean. The trailing
     * newline is joined as a ninth field, so a line ends with ";\n".
     */
    fun serialize(record: TripStatusRecord): String = listOf(
        record.tripId,
        record.totalNumberOfTrips,
        record.countingMode.ordinal,
        record.tariffId,
        record.currentFarePrice.amount,
        record.totalFarePrice.amount,
        record.distance.meters,
        record.time,
        "\n"
    ).joinToString(CSV_SEPARATOR)

    /**
     * Throws on missing fields, non-numeric text or an out-of-range ordinal; the empty ninth field
     * is ignored.
     */
    fun parse(line: String): TripStatusRecord {
        val split = line.split(CSV_SEPARATOR)
        return TripStatusRecord(
            tripId = split[0].toInt(),
            totalNumberOfTrips = split[1].toInt(),
            countingMode = CountingMode.entries[split[2].toInt()],
            tariffId = split[3].toInt(),
            currentFarePrice = Price(split[4].toDouble()),
            totalFarePrice = Price(split[5].toDouble()),
            distance = Distance(split[6].toLong()),
            time = split[7].toLong()
        )
    }

    companion object {
        const val CSV_SEPARATOR = ";"
    }
}
