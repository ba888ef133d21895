/*
 * Models the SQ shift reply for two taximeter kinds, SVM05 and SVE06, each laid out as a
 * fixed-size header followed by fixed-size trip records whose widths are declared with @Options
 * and @ListOptions. List fields name companion parse functions by string, and those functions read
 * elements from a BinaryReader, with nested Trip reads going through the MessageMapper. The bytes
 * behind an instance must be assigned to allData before crcCheck or data is used, because crcCheck
 * recomputes a CRC-16 over the header and over each trip at offsets built from the header and trip
 * sizes. Trip records turn packed tripInfo bits and BCD card bytes into readable properties.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.caldeno.Crc16
import com.caldeno.CrcCalculator
import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests.SetPaymentType.PaymentType
import com.landavik.digitax.core.model.EmptyShiftData
import com.landavik.digitax.core.util.DateUtil

/**
 * One CRC-16 calculator with the crc16Xmodem settings, built on first use and shared by both
 * crcCheck implementations.
 */
internal val crcCalculator by lazy { CrcCalculator(Crc16.crc16Xmodem) }

/**
 * Sealed, so a when over ShiftData such as taximeterType must cover every subclass; adding a
 * subclass without a branch there fails to compile.
 */
sealed class ShiftData : TaximeterMessageData(ShiftData.COMMAND), EmptyShiftData {

    companion object {
        const val COMMAND = "SQ"
    }

    /**
     * Holds the full reply bytes but is never assigned in this class, so reading it through
     * crcCheck or data before the caller sets it throws UninitializedPropertyAccessException.
     */
    lateinit var allData: ByteArray

    /**
     * Hands back the instance itself as the EmptyShiftData model.
     */
    override val model get(): ShiftData = this

    /**
     * Each subclass takes this from a 4-byte header field, and id converts it with toInt.
     */
    abstract val shiftId: UInt32

    /**
     * Throws on the first CRC mismatch and returns normally only when the header and every trip
     * match.
     */
    @Throws(InvalidCRCException::class)
    abstract fun crcCheck()

    /**
     * SVM05 reports the 5-byte versionSW text from its header, while SVE06 always reports the
     * fixed name because its header has no version field.
     */
    val taximeterType get(): String = when (this@ShiftData) {
        is SVM05 -> versionSW
        is SVE06 -> "SVE06"
    }

    /**
     * crcCheck places trip index i at i * Trip.TOTAL_BYTES + headerSize, and tripSize reports that
     * same Trip.TOTAL_BYTES.
     */
    abstract val headerSize: Int
    abstract val tripSize: Int

    /**
     * The message carries both the computed and the stored CRC so a mismatch can be traced.
     */
    class InvalidCRCException(msg: String) : Exception(msg)

    /**
     * currNumberOfTrips and prevNumberOfTrips are named inside the trips keyExpression string, and
     * parseUInt32 and parseTrip inside parseFn strings, so renaming any of them means updating
     * those strings too. The three date parameters have no val, so only their String forms below
     * outlive construction.
     */
    class SVM05(
        @Options(bytes = 3) startDate: UInt32,
        @Options(bytes = 3) endDate: UInt32,
        @Options(bytes = 3) calibrationDate: UInt32,
        @Options(bytes = 2) val taximeterConstant: UInt16,
        @Options(bytes = 4) val driverId: UInt32,
        @Options(bytes = 4) override val shiftId: UInt32,
        @Options(bytes = 4) val shiftTotalMeters: UInt32,
        @Options(bytes = 4) val shiftHiredMeters: UInt32,
        @Options(bytes = 4) val prevNumberOfTrips: UInt32,
        @Options(bytes = 4) val currNumberOfTrips: UInt32,
        @Options(bytes = 4) val accumulatedTotalMeters: UInt32,
        @Options(bytes = 4) val accumulatedOpenMeters: UInt32,
        @Options(bytes = 4) val accumulatedHiredMeters: UInt32,
        @Options(bytes = 4) val accumulatedTotalFareAmount: UInt32,
        @Options(bytes = 4) val accumulatedExpenses: UInt32,
        @Options(bytes = 2) val breakTime: UInt16,
        @Options(bytes = 4) val expenses: UInt32,
        @Options(bytes = 4) val cashTotalAmount: UInt32,
        @Options(bytes = 4) val cashTotalAmountVat1: UInt32,
        @Options(bytes = 4) val cashTotalAmountVat2: UInt32,
        @Options(bytes = 4) val cashTotalAmountNoVat: UInt32,
        @Options(bytes = 4) val cashTips: UInt32,
        @Options(bytes = 4) val creditTotalAmount: UInt32,
        @Options(bytes = 4) val creditTotalAmountVat1: UInt32,
        @Options(bytes = 4) val creditTotalAmountVat2: UInt32,
        @Options(bytes = 4) val creditTotalAmountNoVat: UInt32,
        @Options(bytes = 4) val creditTips: UInt32,
        @Options(bytes = 4) val creditCardTotalAmount: UInt32,
        @Options(bytes = 4) val creditCardTotalAmountVat1: UInt32,
        @Options(bytes = 4) val creditCardTotalAmountVat2: UInt32,
        @Options(bytes = 4) val creditCardTotalAmountNoVat: UInt32,
        @Options(bytes = 4) val creditCardTips: UInt32,
        @Options(bytes = 4) val noShowTotalAmount: UInt32,
        @Options(bytes = 4) val noShowTotalAmountVat1: UInt32,
        @Options(bytes = 4) val noShowTotalAmountVat2: UInt32,
        @Options(bytes = 4) val noShowTotalAmountNoVat: UInt32,
        @Options(bytes = 4) val noShowTips: UInt32,
        @ListOptions(
            parseFn = "parseUInt32",
            size = 8
        ) val incassoSuppMESLong: List<UInt32>,
        @Options(bytes = 10) val regNo: String,
        @Options(
            bytes = 120,
            charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
        ) val headerTicket: String,
        @Options(bytes = 24) val mid2: String,
        @Options(bytes = 24) val mid3: String,
        @Options(bytes = 5) val versionSW: String,
        @Options(bytes = 2) val biosCRC: UInt16,
        @Options(
            bytes = 168,
            charsetType = DigitaxCharsets.Type.DIGITAX_PRINTER,
        ) val workshop: String,
        @Options(bytes = 3) val peripheralSerial0: UInt32,
        @Options(bytes = 3) val peripheralSerial1: UInt32,
        @Options(bytes = 3) val peripheralSerial2: UInt32,
        @Options(bytes = 3) val peripheralSerial3: UInt32,
        @Options(bytes = 3) val peripheralSerial4: UInt32,
        @Options(bytes = 3) val peripheralSerial5: UInt32,
        @Options(bytes = 1) val markTx: Byte,
        @Options(bytes = 2) val crc: UInt16,
        @ListOptions(
            max = 60,
            parseFn = "parseTrip",
            keyExpression = "currNumberOfTrips - prevNumberOfTrips",
        )
        val trips: List<Trip>,
    ) : ShiftData() {

        companion object {
            /**
             * Sum of the header widths, 19 + 36 + 2 + 4 + 80 + 32 + 10 + 120 + 48 + 5 + 2 + 168 +
             * 18 + 1 + 2 = 547; a width change above must update it or crcCheck hashes the wrong
             * range.
             */
            private const val SHIFT_HEADER_TOTAL_BYTES = 547

            /**
             * Named by the incassoSuppMESLong parseFn string; wraps the reader's readUInt32
             * result, converted with toInt, in UInt32.
             */
            suspend fun parseUInt32(reader: BinaryReader, mapper: MessageMapper): UInt32 =
                UInt32(reader.readUInt32().toInt())

            /**
             * Named by the trips parseFn string; delegates to the mapper, which reads one Trip
             * from the same reader.
             */
            suspend fun parseTrip(reader: BinaryReader, mapper: MessageMapper): Trip {
                return mapper.read(Trip::class, reader, false)
            }
        }

        // Same value as SHIFT_HEADER_TOTAL_BYTES, so crcCheck can use either for the header
        // boundary.
        override val headerSize: Int = SHIFT_HEADER_TOTAL_BYTES

        override val tripSize: Int = Trip.TOTAL_BYTES

        // Inside an initializer the constructor parameter shadows this property, so the UInt32
        // date is formatted once at construction.
        val startDate: String = DateUtil.digitaxDateToString(startDate)

        val endDate: String = DateUtil.digitaxDateToString(endDate)

        val calibrationDate: String = DateUtil.digitaxDateToString(calibrationDate)

        override val id: Int?
            get() = shiftId.toInt()

        override val driverID: String
            get() = driverId.toString()

        // SVM05 carries a 10-byte regNo, so unlike SVE06 it can report a registration.
        override val registrationID: String?
            get() = regNo

        // Exposes allData directly, so reading it before assignment throws just as crcCheck would.
        override val data: ByteArray
            get() = allData

        @Throws(InvalidCRCException::class)
        override fun crcCheck() {
            // Called with start 0 and count 545, which leaves out the trailing 2-byte crc, and the
            // result is compared as a Long with the stored field.
            var expected = crcCalculator.Calc(allData, 0, SHIFT_HEADER_TOTAL_BYTES - 2)
            if (crc.toLong() != expected) {
                throw InvalidCRCException(
                    "Shift header CRC check failed. Calculated crc: $expected, expected: ${crc.toLong()}"
                )
            }
            // Trips are checked in list order and the first failing one stops the check; an empty
            // list leaves only the header check. Example: index 1 starts at 1 * 666 + 547 = 1213
            // and 664 bytes are hashed.
            trips.forEachIndexed { index, trip ->
                expected =
                    crcCalculator.Calc(allData, index * Trip.TOTAL_BYTES + headerSize, Trip.TOTAL_BYTES - 2)
                if (trip.crc.toLong() != expected) {
                    throw InvalidCRCException(
                        "Trip ${trip.tripId} CRC check failed. Calculated crc: $expected, expected: ${trip.crc.toLong()}"
                    )
                }
            }
        }

        // Derived properties are computed from the raw fields while the trip is built, except
        // sharedTrip, which reads tripInfo again on each access.
        class Trip(
            @Options(bytes = 3) val rawStartDate: UInt32,
            @Options(bytes = 3) val rawEndDate: UInt32,
            @Options(bytes = 3) val rawCalibrationDate: UInt32,
            @Options(bytes = 2) val taximeterConstant: UInt16,
            @Options(bytes = 4) val driverId: UInt32,
            @Options(bytes = 4) val tripId: UInt32,
            @Options(bytes = 1) val tripInfo: UInt8,
            @Options(bytes = 1) val levelVat: UInt8,
            @Options(bytes = 2) val vat: UInt16,
            @Options(bytes = 4) val bookingNumber: UInt32,
            @Options(bytes = 4) val distanceMeters: UInt32,
            @Options(bytes = 4) val startAmount: Int,
            @Options(bytes = 4) val totalAmount: Int,
            @Options(bytes = 4) val payAmount: Int,
            @Options(bytes = 4) val prevPaidAmount: Int,
            @Options(bytes = 4) val extraAmount: Int,
            @Options(bytes = 4) val tipAmount: Int,
            @ListOptions(
                parseFn = "parseUInt8",
                size = 10
            ) val rawCreditCardNumber: List<UInt8>,
            @ListOptions(
                parseFn = "parseUInt32",
                size = 8
            ) val mesAmounts: List<UInt32>,
            @ListOptions(
                parseFn = "parseUInt32",
                size = 63
            ) val tariffMeters: List<UInt32>,
            @ListOptions(
                parseFn = "parseUInt32",
                size = 63
            ) val tariffSeconds: List<UInt32>,
            @ListOptions(
                parseFn = "parseUInt8",
                size = 63
            ) val tariffFlags: List<UInt8>,
            @Options(bytes = 2) val crc: UInt16
        ) {
            companion object {
                /**
                 * 19 + 1 + 1 + 2 + 4 + 4 + 6 * 4 + 10 + 8 * 4 + 63 * 4 + 63 * 4 + 63 + 2 = 666;
                 * crcCheck uses it as the stride between trips and, minus 2, as the hashed length.
                 */
                const val TOTAL_BYTES = 666

                suspend fun parseUInt32(reader: BinaryReader, mapper: MessageMapper): UInt32 =
                    UInt32(reader.readUInt32().toInt())

                /**
                 * Named by the card and tariffFlags parseFn strings; narrows the reader's
                 * readUInt8 result with toByte before wrapping it in UInt8.
                 */
                suspend fun parseUInt8(reader: BinaryReader, mapper: MessageMapper): UInt8 =
                    UInt8(reader.readUInt8().toByte())
            }

            val startDate: String = DateUtil.digitaxDateToString(rawStartDate)
            val endDate: String = DateUtil.digitaxDateToString(rawEndDate)
            val calibrationDate: String = DateUtil.digitaxDateToString(rawCalibrationDate)
            val paymentType: PaymentType = parsePaymentType(tripInfo)
            // Bit 3 of tripInfo. Example: tripInfo 0x1A, binary 11010, gives Invoice from the low
            // bits 010, fixedPrice true from 0x8 and sharedTrip true from 0x10.
            val fixedPrice: Boolean = tripInfo.toLong() and 0x8L == 0x8L
            val creditCardNumber: String = parseCreditCardNumber(rawCreditCardNumber)
            val sharedTrip: Boolean
                get() = tripInfo.toLong() and 0x10L == 0x10L

            // Low-bit codes 0 and 5 to 7 fall back to Unknown, so an SVM05 trip builds whatever
            // tripInfo holds.
            private fun parsePaymentType(tripInfo: UInt8): PaymentType =
                when (tripInfo.toLong() and 0x7L) {
                    1L -> PaymentType.Cash
                    2L -> PaymentType.Invoice
                    3L -> PaymentType.NoShow
                    4L -> PaymentType.CreditCard
                    else -> PaymentType.Unknown
                }

            // Yields up to 20 ASCII digits for the 10 card bytes, high nibble before low nibble;
            // digit 0 becomes the character '0' (0x30), so the filter removes only the
            // out-of-range nibbles, which were mapped to byte 0.
            fun parseCreditCardNumber(creditCardNumber: List<UInt8>): String {
                // Each byte holds two BCD digits; nibbles above 9 are dropped
                fun Long.toAsciiNumber(): Byte =
                    (if (this > 9) 0L else '0'.code.toLong() + this).toByte()

                return creditCardNumber
                    .flatMap {
                        // and(0xf) keeps each nibble in 0 to 15 whatever the sign of toLong.
                        // Example: bytes 0x45 and 0x1F give '4', '5', '1' and a dropped F, so the
                        // result is "451".
                        listOf(it.toLong().shr(4).and(0xfL).toAsciiNumber(),
                            it.toLong().and(0xfL).toAsciiNumber())
                    }
                    .filterNot { it == 0.toByte() }
                    .toByteArray()
                    .let { String(it) }
            }
        }

    }

    /**
     * Smaller variant: a 104-byte header without expense, break, tip, no-show, text or version
     * fields, and 633-byte trips without levelVat or MES amounts. Unlike SVM05 it keeps the raw
     * UInt32 dates and formats them on each read of the Pretty getters, and its trips reject
     * unknown payment codes.
     */
    class SVE06(

        @Options(bytes = 3) val shiftStartDate: UInt32,
        @Options(bytes = 3) val shiftEndDate: UInt32,
        @Options(bytes = 3) val calibrationDate: UInt32,
        @Options(bytes = 2)   val codeAuto: UInt16,
        @Options(bytes = 4)   val driverId: UInt32,
        @Options(bytes = 4) override val shiftId: UInt32,
        @Options(bytes = 4) val shiftTotalMeters: UInt32,
        @Options(bytes = 4) val shiftHiredMeters: UInt32,
        @Options(bytes = 4) val prevNumberOfTrips: UInt32,
        @Options(bytes = 4) val currNumberOfTrips: UInt32,
        @Options(bytes = 4) val accumulatedTotalMeters: UInt32,
        @Options(bytes = 4) val accumulatedOpenMeters: UInt32,
        @Options(bytes = 4) val accumulatedHiredMeters: UInt32,
        @Options(bytes = 4) val accumulatedTotalFareAmount: UInt32,
        @Options(bytes = 4) val cashTotalAmount: UInt32,
        @Options(bytes = 4) val cashTotalAmountVat1: UInt32,
        @Options(bytes = 4) val cashTotalAmountVat2: UInt32,
        @Options(bytes = 4)   val cashTotalAmountNoVat: UInt32,
        @Options(bytes = 4) val creditTotalAmount: UInt32,
        @Options(bytes = 4) val creditTotalAmountVat1: UInt32,
        @Options(bytes = 4) val creditTotalAmountVat2: UInt32,
        @Options(bytes = 4)   val creditTotalAmountNoVat: UInt32,
        @Options(bytes = 3)   val peripheralSerial0: UInt32,
        @Options(bytes = 3)   val peripheralSerial1: UInt32,
        @Options(bytes = 3)   val peripheralSerial2: UInt32,
        @Options(bytes = 3)   val peripheralSerial3: UInt32,
        @Options(bytes = 3)   val peripheralSerial4: UInt32,
        @Options(bytes = 3)   val peripheralSerial5: UInt32,
        @Options(bytes = 1)   val markTx: Byte,
        @Options(bytes = 2)   val crc: UInt16,
        @ListOptions(
            max = 60,
            parseFn = "parseTrip",
            keyExpression = "currNumberOfTrips - prevNumberOfTrips",
        )
        val trips: List<Trip>
    ) : ShiftData() {

        companion object {
            private const val TAG = "ShiftData.SVE06"

            /**
             * Same value as ShiftData.COMMAND, which the base constructor uses.
             */
            const val COMMAND = "SQ"
            /**
             * 19 + 8 * 4 + 4 * 4 + 4 * 4 + 6 * 3 + 1 + 2 = 104, with the crc in the last two
             * bytes; any width change above must update it.
             */
            const val SHIFT_HEADER_TOTAL_BYTES = 104

            /**
             * Named by the trips parseFn string; Trip here resolves to SVE06.Trip, the nearer
             * nested class.
             */
            suspend fun parseTrip(reader: BinaryReader, mapper: MessageMapper): Trip {
                return mapper.read(Trip::class, reader, false)
            }

        }

        override val headerSize: Int = SHIFT_HEADER_TOTAL_BYTES
        override val tripSize: Int = Trip.TOTAL_BYTES

        // These are getters, so each read formats the stored raw date again.
        val startDatePretty: String get() = DateUtil.digitaxDateToString(shiftStartDate)

        val endDatePretty: String get() = DateUtil.digitaxDateToString(shiftEndDate)

        @Throws(InvalidCRCException::class)
        override fun crcCheck() {
            // Same scheme as SVM05 with smaller sizes: 102 header bytes are hashed, leaving out
            // the 2-byte crc.
            var expected = crcCalculator.Calc(allData, 0, SHIFT_HEADER_TOTAL_BYTES - 2)
            if (crc.toLong() != expected) {
                throw InvalidCRCException(
                    "Shift header CRC check failed. Calculated crc: $expected, expected: ${crc.toLong()}"
                )
            }
            // Example: index 1 starts at 1 * 633 + 104 = 737 and 631 bytes are hashed; the first
            // mismatch throws.
            trips.forEachIndexed { index, trip ->
                expected =
                    crcCalculator.Calc(allData, index * Trip.TOTAL_BYTES + headerSize, Trip.TOTAL_BYTES - 2)
                if (trip.crc.toLong() != expected) {
                    throw InvalidCRCException(
                        "Trip ${trip.tripId} CRC check failed. Calculated crc: $expected, expected: ${trip.crc.toLong()}"
                    )
                }
            }
        }

        override val id: Int?
            get() = shiftId.toInt()

        override val driverID: String
            get() = driverId.toString()

        // The SVE06 header has no registration field, so this is always null.
        override val registrationID: String?
            get() = null

        override val data: ByteArray
            get() = allData

        // total of 633 bytes
        class Trip(
            @Options(bytes = 3) val rawStartDate: UInt32,
            @Options(bytes = 3) val rawEndDate: UInt32,
            @Options(bytes = 3) val rawCalibrationDate: UInt32,
            @Options(bytes = 2) val taximeterConstant: UInt16,
            @Options(bytes = 4)               val driverId: UInt32,
            @Options(bytes = 4) val tripId: UInt32,
            @Options(bytes = 1)               val tripInfo: UInt8,
            @Options(bytes = 2)               val vat: UInt16,
            @Options(bytes = 4)               val bookingNumber: UInt32,
            @Options(bytes = 4) val distanceMeters: UInt32,
            @Options(bytes = 4) val startAmount: Int,
            @Options(bytes = 4) val totalAmount: Int,
            @Options(bytes = 4) val payAmount: Int,
            @Options(bytes = 4)               val prevPaidAmount: Int,
            @Options(bytes = 4)               val extraAmount: Int,
            @Options(bytes = 4)               val tipAmount: Int,
            @ListOptions(
                size = 10,
                parseFn = "parseUInt8",
            ) val rawCreditCardNumber: List<UInt8>,
            @ListOptions(
                size = 63,
                parseFn = "parseUInt32",
            ) val tariffMeters: List<UInt32>,
            @ListOptions(
                size = 63,
                parseFn = "parseUInt32",
            ) val tariffSeconds: List<UInt32>,
            @ListOptions(
                size = 63,
                parseFn = "parseUInt8",
            ) val tariffFlags: List<UInt8>,
            @Options(bytes = 2)                      val crc: UInt16
        ) {
            companion object {
                /**
                 * 19 + 1 + 2 + 4 + 4 + 6 * 4 + 10 + 63 * 4 + 63 * 4 + 63 + 2 = 633, the stride
                 * and, minus 2, the hashed length in crcCheck.
                 */
                const val TOTAL_BYTES = 633
                /**
                 * Named by the tariffMeters and tariffSeconds parseFn strings, as parseUInt8 is by
                 * the card and flag lists.
                 */
                suspend fun parseUInt32(reader: BinaryReader, mapper: MessageMapper): UInt32 =
                    UInt32(reader.readUInt32().toInt())

                suspend fun parseUInt8(reader: BinaryReader, mapper: MessageMapper): UInt8 =
                    UInt8(reader.readUInt8().toByte())
            }

            // Formatted once at construction, while the raw dates stay available as properties.
            val startDate: String = DateUtil.digitaxDateToString(rawStartDate)

            val endDate: String = DateUtil.digitaxDateToString(rawEndDate)

            val calibrationDate: String = DateUtil.digitaxDateToString(rawCalibrationDate)

            // Same BCD decoding as the SVM05 trip; for example, bytes 0x12 and 0x3F give "123".
            val creditCardNumber: String = parseCreditCardNumber(rawCreditCardNumber)

            val paymentType: PaymentType = parsePaymentType(tripInfo)

            val fixedPrice: Boolean = tripInfo.toLong() and 0x8L == 0x8L

            // Bit 4 (0x10) of tripInfo, recomputed on every read.
            val sharedTrip: Boolean
                get() = tripInfo.toLong() and 0x10L == 0x10L

            // Low-bit codes 0 and 5 to 7 throw IllegalStateException through error(), and since
            // paymentType is set in the initializer, building such a trip fails, whereas the SVM05
            // trip maps them to Unknown.
            private fun parsePaymentType(tripInfo: UInt8): PaymentType =
                when (tripInfo.toLong() and 0x7L) {
                    1L -> PaymentType.Cash
                    2L -> PaymentType.Invoice
                    3L -> PaymentType.NoShow
                    4L -> PaymentType.CreditCard
                    else -> error("PaymentType: '${tripInfo.toLong() and 0x7L}' not supported")
                }

            fun parseCreditCardNumber(creditCardNumber: List<UInt8>): String {
                // Each byte holds two BCD digits; nibbles above 9 are dropped
                fun Long.toAsciiNumber(): Byte =
                    (if (this > 9) 0L else '0'.code.toLong() + this).toByte()

                return creditCardNumber
                    .flatMap {
                        listOf(
                            it.toLong().shr(4).and(0xfL).toAsciiNumber(),
                            it.toLong().and(0xfL).toAsciiNumber())
                    }
                    .filterNot { it == 0.toByte() }
                    .toByteArray()
                    .let { String(it) }
            }
        }

    }
}
