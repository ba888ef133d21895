/*
 * Describes an extended trip record sent under command code V1, with each constructor parameter
 * annotated by its byte width, and extras by the bytesOfExtras count key and the parseByte element
 * parser. Start and end times arrive as UInt32 second counts and are turned into Date properties
 * in the class body through DateUtil. Nested enums map numeric codes 0 to 3 for seat sensor state
 * and payment type, and throw on any other code.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.ListOptions
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.util.DateUtil
import kotlinx.coroutines.runBlocking
import java.util.Date

/**
 * startDate and endDate are plain constructor parameters rather than properties, so only their
 * converted Date forms at the bottom of the class are exposed; vatAmount and vatRate default to
 * null so the constructor can be called without them.
 */
class TripDetailEx(
    @Options(bytes = 1) val version: UInt8,
    @Options(bytes = 10) val vehicleId: String,
    @Options(bytes = 4) val driverId: UInt32,
    @Options(bytes = 2) val tripId: UInt16,
    @Options(bytes = 2) val shiftId: UInt16,
    @Options(bytes = 2) val receiptId: UInt16,
    @Options(bytes = 4) startDate: UInt32,
    @Options(bytes = 4) endDate: UInt32,
    @Options(bytes = 4) val startLatitude: UInt32,
    @Options(bytes = 4) val startLongitude: UInt32,
    @Options(bytes = 4) val endLatitude: UInt32,
    @Options(bytes = 4) val endLongitude: UInt32,
    @Options(bytes = 4) val totalAmount: UInt32,
    @Options(bytes = 4) val extraAmount: UInt32,
    @Options(bytes = 4) val tipsAmount: UInt32,
    @Options(bytes = 4) val adminAmount: UInt32,
    @Options(bytes = 4) val discountAmount: UInt32,
    @Options(bytes = 4) val waitingTime: UInt32,
    @Options(bytes = 4) val totalDistance: UInt32,
    @Options(bytes = 4) val hiredDistance: UInt32,
    @Options(bytes = 4) val onCallDistance: UInt32,
    @Options(bytes = 1) val tripType: UInt8,
    @Options(bytes = 1) val paymentType: UInt8,
    @Options(bytes = 20) val creditCardNumber: String,
    @Options(bytes = 4) val expirationDate: String,
    @Options(bytes = 4) val authorizationNumber: UInt32,
    @Options(bytes = 1) val maxSpeed: UInt8,
    @Options(bytes = 2) val bytesOfExtras: UInt16,
    @ListOptions(keyExpression = "bytesOfExtras", parseFn = "parseByte") val extras: List<Byte>,
    @Options(bytes = 4) val vatAmount: UInt32? = null,
    @Options(bytes = 2) val vatRate: UInt16? = null
) : TaximeterMessageData(COMMAND) {
    companion object {
        /**
         * Passed to TaximeterMessageData as this message's command code.
         */
        const val COMMAND = "V1"

        @Suppress("unused")
        fun parseByte(reader: BinaryReader, mapper: MessageMapper): Byte {
            // runBlocking makes the calling thread wait for readUInt8 to return, so this stays a
            // plain non-suspending function.
            return runBlocking {
                reader.readUInt8().toByte()
            }
        }
    }

    // Parsed only from decimal text; no property of this class holds a Type, since tripType stays
    // a raw UInt8.
    enum class Type {
        SeatSensorNormal,
        SeatSensorPassengerDetectedInForHire,
        SeatSensorNotInstalled,
        SomeWtfValue;

        companion object {
            fun parse(b: String): Type {
                // toInt throws NumberFormatException for non-numeric text before any code is
                // matched; for example "2" gives SeatSensorNotInstalled, while "7" reaches the
                // else branch.
                return when (b.toInt()) {
                    0 -> SeatSensorNormal
                    1 -> SeatSensorPassengerDetectedInForHire
                    2 -> SeatSensorNotInstalled
                    3 -> SomeWtfValue
                    else -> {
                        throw IllegalArgumentException("Invalid trip type $b")
                    }
                }
            }
        }
    }

    enum class PaymentType {
        Cash,
        CommercialCreditCard,
        PrepaidBadge,
        CorporateCreditCard;

        companion object {
            /**
             * Uses the same 0 to 3 mapping as the String overload below, so the raw paymentType
             * property can be passed here directly.
             */
            fun parse(b: UInt8): PaymentType {
                return when (b.toInt()) {
                    0 -> Cash
                    1 -> CommercialCreditCard
                    2 -> PrepaidBadge
                    3 -> CorporateCreditCard
                    else -> {
                        throw IllegalArgumentException("Invalid payment type $b")
                    }
                }
            }

            /**
             * For example "3" yields CorporateCreditCard, "4" throws IllegalArgumentException, and
             * "x" throws NumberFormatException from toInt.
             */
            fun parse(b: String): PaymentType {
                return when (b.toInt()) {
                    0 -> Cash
                    1 -> CommercialCreditCard
                    2 -> PrepaidBadge
                    3 -> CorporateCreditCard
                    else -> {
                        throw IllegalArgumentException("Invalid payment type $b")
                    }
                }
            }
        }
    }

    // Computed once at construction from the same-named UInt32 parameter, which this Date property
    // shadows.
    val startDate: Date = DateUtil.digitaxDateFromSecondsToDate(startDate)
    val endDate: Date = DateUtil.digitaxDateFromSecondsToDate(endDate)
}
