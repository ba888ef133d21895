/*
 * Decodes the taximeter status message with command "SN" and turns it into the app's Meter model.
 * The constructor parameters and their @Options and @ListOptions annotations describe the fields
 * that a MessageMapper fills from a BinaryReader, and parseFn names the companion functions that
 * decode each list element. At construction, raw codes become enums, the tariff becomes a number,
 * the fare becomes signed and the date parts become one CurrentTime. toMeter then maps these
 * values into a Meter.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.CountingMode
import com.landavik.digitax.core.api.digitax.model.MeterSensor
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.model.toUInt32
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.api.digitax.toDigitaxTariff
import com.landavik.digitax.core.model.Meter

import kotlinx.coroutines.runBlocking

/**
 * Parameters without val are raw wire values; properties of the same name below replace them with
 * decoded values. The last seven parameters have defaults, so they can be left out.
 */
class MeterStatusDetails(
    @Options(1) val version: UInt8,
    @Options(1) status: UIntString,
    @Options(1) countingMode: UIntString,
    @Options(1) meterSensor: UIntString,
    @Options(1) tariff: UInt8,
    @Options(4) fareAmount: UInt32,
    @Options(4) val extraAmount: UInt32,
    @Options(4) val hiredDistanceMeters: UInt32,
    @Options(4) val waitingTimeSeconds: UInt32,
    @Options(4) denmarkTripPickupTimeInSeconds: UInt32,
    @Options(4) val totalDistanceKm: UInt32,
    @Options(4) val totalHiredAndStoppedDistanceKm: UInt32,
    @Options(4) val totalNumberOfTrips: UInt32,
    @Options(4) val totalIncome: UInt32,
    @Options(4) denmarkTotalControlDistInMeters: UInt32,
    @Options(1) minute: UInt8,
    @Options(1) hour: UInt8,
    @Options(1) month: UInt8,
    @Options(1) day: UInt8,
    @Options(2) year: UInt16,
    @Options(1) dst: UInt8,
    @Options(1) seconds: UInt8,
    @Options(4) val tipAmount: UInt32,
    @Options(1) val mesCount: UInt8,
    @ListOptions(size = 16,
        parseFn = "parseMes") val mes: List<UInt32>,
    @Options(4) val vatAmount: UInt32? = null,
    @Options(4) val driverId: UInt32? = null,
    @Options(2) val shiftId: UInt16? = null,
    @Options(2) val tripId: UInt16? = null,
    @Options(1) val alarmStatus: UInt8? = null,
    @Options(2) val noTripTariffs: UInt8 = UInt8(0),
    @ListOptions(keyExpression = "noTripTariffs", parseFn = "parseTariff")
    val tariffs: List<RateDetail> = emptyList(),
) : TaximeterMessageData(COMMAND) {
    /**
     * Each raw single-character code goes to its enum parser as one byte. MeterState, CountingMode
     * and MeterSensor decide what happens to codes they don't know.
     */
    val status: MeterState = MeterState.parse(status.toByte())
    val countingMode: CountingMode = CountingMode.fromByte(countingMode.toByte())
    val alarmSensor = MeterSensor.fromByte(meterSensor.toByte())

    /**
     * Example: the character '3' arrives as 51 and gives tariff 3.
     */
    val tariff = (tariff.toInt() - 48).toUInt8() // 48 - '0' char, which identify numbers
    /**
     * Raw amounts above 90000000 are treated as negative. Subtracting 2^32 turns the unsigned
     * 32-bit value into its signed value, so 4294967196 becomes -100.
     */
    val fareAmount =   if (fareAmount.data > 90000000) fareAmount.data - 4294967296L
    else fareAmount.data
    val currentTime = CurrentTime(minute, hour, month, day, year, dst, seconds)

    /**
     * The Long fare is narrowed with toInt before createPrice, and decimalDigits is passed through
     * unchanged for every price.
     */
    fun toMeter(decimalDigits: MoneyDecimalDigits): Meter {
        return Meter(
            status = status.toTaximeterStatus(),
            tariff = tariff.toDigitaxTariff(),
            farePrice = fareAmount.toInt().createPrice(decimalDigits),
            extraPrice = extraAmount.toInt().createPrice(decimalDigits),
            tipPrice = tipAmount.toInt().createPrice(decimalDigits),
            countingMode = countingMode,
            messageID = messageID
        )
    }

    /**
     * parseTariff fills one entry per tariff from 9 bytes: 1 for the id, then 4 for distance and 4
     * for time.
     */
    data class RateDetail(val tariffId: Long, val distancePaidMeters: Long, val timePaidSeconds: Long )

    companion object {
        const val COMMAND = "SN"
        const val TAG = "MeterStatusDetails"

        /** Reads a 3-byte value from the reader as a UInt32. */
        @Suppress("UNUSED_PARAMETER")
        fun parseMes(reader: BinaryReader, mapper: MessageMapper): UInt32 {
            // runBlocking lets the reader be called from this non-suspending function and blocks
            // the thread until the 3 bytes are read.
            return runBlocking {
                val part = reader.readUInt24().toUInt32()
                return@runBlocking part
            }
        }

        /**
         * Kotlin evaluates named arguments in the order they are written, so the reads take the id
         * byte, then distance, then time. Reordering them would misread the stream.
         */
        @Suppress("UNUSED_PARAMETER")
        fun parseTariff(reader: BinaryReader, mapper: MessageMapper): RateDetail {
            return runBlocking {

                RateDetail(
                    tariffId = reader.readUInt8().toLong(),
                    distancePaidMeters = reader.readUInt32().toLong(),
                    timePaidSeconds = reader.readUInt32().toLong()
                )
            }
        }
    }
}
