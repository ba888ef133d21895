/*
 * Models one taximeter trip record sent under the command code "ST" and passes that code to
 * TaximeterMessageData. Each constructor field carries a fixed byte width through @Options, and
 * the widths are listed in field order. The two distance fields arrive as UIntString and are
 * converted to Distance objects in init. The nested Type and PaymentType enums turn
 * single-character numeric codes into enum values and reject any code outside 0 to 3.
 */
package com.landavik.digitax.core.api.digitax.messages

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UIntString
import com.landavik.digitax.core.model.Distance

/**
 * The declared widths add up to 111 bytes, and the field order matches the order of those widths.
 */
class TripDetail(
    @Options(bytes = 10)
    val vehicleId: String,
    @Options(bytes = 8)
    val date: String,
    @Options(bytes = 8)
    val driverId: UIntString,
    @Options(bytes = 6)
    val tripNumber: UIntString,
    @Options(bytes = 8)
    val totalFareAmount: UIntString,
    @Options(bytes = 8)
    val extraAmount: UIntString,
    @Options(bytes = 4)
    val tips: UIntString,
    @Options(bytes = 4)
    val startTime: String,
    @Options(bytes = 4)
    val endTime: String,
    @Options(bytes = 5)
    totalDistanceKm: UIntString,
    @Options(bytes = 5)
    hiredDistanceKm: UIntString,
    @Options(bytes = 1)
    val type: Type,
    @Options(bytes = 1)
    val paymentType: PaymentType,
    @Options(bytes = 20)
    val creditCardNumber: String,
    @Options(bytes = 4)
    val expirationDate: String,
    @Options(bytes = 8)
    val authorizationNumber: String,
    @Options(bytes = 4)
    val batchNumber: UIntString,
    @Options(bytes = 3)
    val topSpeedReached: UIntString
) : TaximeterMessageData(COMMAND) {

    /**
     * These properties share their names with plain constructor parameters, so the raw UIntString
     * values are not kept after construction.
     */
    val totalDistanceKm: Distance
    val hiredDistanceKm: Distance

    init {
        // The raw value is multiplied by 100 before being wrapped, so an input of 12 yields
        // Distance(1200).
        this.totalDistanceKm = Distance(totalDistanceKm.toLong() * 100)
        this.hiredDistanceKm = Distance(hiredDistanceKm.toLong() * 100)
    }

    companion object {
        /**
         * Passed to the TaximeterMessageData constructor as this message's command identifier.
         */
        const val COMMAND = "ST"
    }

    override fun toString(): String {
        return "TripDetail(" +
                "vehicleId='$vehicleId', " +
                "date='$date', " +
                "driverId=$driverId, " +
                "tripNumber=$tripNumber, " +
                "totalFareAmount=$totalFareAmount, " +
                "extraAmount=$extraAmount, " +
                "tips=$tips, " +
                "startTime='$startTime', " +
                "endTime='$endTime', " +
                "totalDistanceKm=$totalDistanceKm, " +
                "hiredDistanceKm=$hiredDistanceKm, " +
                "type=$type, " +
                "paymentType=$paymentType, " +
                "creditCardNumber='$creditCardNumber', " +
                "expirationDate='$expirationDate', " +
                "authorizationNumber='$authorizationNumber', " +
                "batchNumber=$batchNumber, " +
                "topSpeedReached=$topSpeedReached" +
                ")"
    }

    enum class Type {
        SeatSensorNormal,
        SeatSensorPassengerDetectedInForHire,
        SeatSensorNotInstalled,
        SomeWtfValue;

        companion object {

            @Throws(IllegalArgumentException::class)
            fun parse(b: String): Type {
                // toInt throws NumberFormatException for non-numeric text, and that exception is
                // itself an IllegalArgumentException. The declared throws therefore covers bad
                // text as well as out-of-range codes.
                return when (b.toInt()) {
                    0 -> SeatSensorNormal
                    1 -> SeatSensorPassengerDetectedInForHire
                    2 -> SeatSensorNotInstalled
                    3 -> SomeWtfValue
                    else -> throw IllegalArgumentException("Invalid trip type $b")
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

            @Throws(IllegalArgumentException::class)
            fun parse(b: String): PaymentType {
                // Shares the same failure rules as Type.parse, but the range check happens in
                // parseInt.
                return parseInt(b.toInt())
            }

            /**
             * Codes 0 to 3 map to the enum entries in declaration order, so each code equals the
             * ordinal of its result.
             */
            fun parseInt(paymentType: Int) = when (paymentType) {
                0 -> Cash
                1 -> CommercialCreditCard
                2 -> PrepaidBadge
                3 -> CorporateCreditCard
                else -> throw IllegalArgumentException("Invalid payment type $paymentType")
            }
        }
    }
}
