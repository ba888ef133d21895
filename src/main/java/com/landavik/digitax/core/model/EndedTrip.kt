/*
 * Builds a finished trip record from either of two trip-detail messages by turning their raw
 * fields into dates, distances, prices and a payment. Both factories pass each amount through
 * createPrice with the same decimalDigits. Both store the fare as total minus extras, so fare,
 * extra and tip add back up to the message total. Only the extended message carries VAT, so the
 * older message leaves vatAmount and vatRate null.
 */
package com.landavik.digitax.core.model

import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.util.DateUtil
import com.landavik.digitax.core.util.addDays

import java.math.BigDecimal
import java.text.ParseException
import java.util.Date

data class EndedTrip(
    val id: Int,
    val carID: String,
    val driverID: String,
    val startDate: Date,
    val endDate: Date,
    val totalDistance: Distance,
    val activeDistance: Distance,
    val farePrice: Price,
    val extraPrice: Price,
    val tipPrice: Price,
    val paymentType: Payment,
    val vatAmount: Price?,
    val vatRate: BigDecimal?,
    val messageID: Int,
) {
    /**
     * The output shows dates in GMT, distances as meters, and extra and tip as bare amounts;
     * vatAmount and vatRate are not included.
     */
    override fun toString(): String {
        return "EndedTrip(id=$id, carID='$carID', driverID='$driverID', startDate=${startDate.toGMTString()}, " +
                "endDate=${endDate.toGMTString()}, totalDistance=${totalDistance.meters}, " +
                "activeDistance=${activeDistance.meters}, farePrice=$farePrice, extraPrice=${extraPrice.amount}, " +
                "tipPrice=${tipPrice.amount}, paymentType=$paymentType, messageID=$messageID)"
    }

    companion object {
        /**
         * Numeric conversions of message fields and the taximeter date parsing can throw the
         * declared exceptions, and these are not caught here.
         */
        @Throws(NumberFormatException::class, ParseException::class)
        fun from(tripDetail: TripDetail, decimalDigits: MoneyDecimalDigits): EndedTrip {
            val start = DateUtil.parseTaximeterDate(tripDetail.date, tripDetail.startTime)
            // A trip ending before its start time crossed midnight
            val end = DateUtil.parseTaximeterDate(tripDetail.date, tripDetail.endTime).let { end ->
                if (start > end) {
                    // For example, a start of 23:50 and an end of 00:15 on the same date would put
                    // the end before the start, so the end moves to the next day.
                    end.addDays(1)
                } else {
                    end
                }
            }

            return EndedTrip(
                tripDetail.tripNumber.toInt(),
                tripDetail.vehicleId,
                tripDetail.driverId.toString(),
                start,
                end,
                tripDetail.totalDistanceKm,
                tripDetail.hiredDistanceKm,
                createPrice(
                    tripDetail.totalFareAmount.toInt() - tripDetail.extraAmount.toInt(),
                    decimalDigits
                ),
                createPrice(tripDetail.extraAmount.toInt(), decimalDigits),
                createPrice(tripDetail.tips.toInt(), decimalDigits),
                Payment.from(
                    tripDetail.paymentType,
                    tripDetail.creditCardNumber.trim(),
                    tripDetail.expirationDate,
                    tripDetail.authorizationNumber
                ),
                null,
                null,
                tripDetail.messageID
            )
        }

        @Throws(NumberFormatException::class, ParseException::class)
        fun from(tripDetail: TripDetailEx, decimalDigits: MoneyDecimalDigits): EndedTrip {
            // The extended message already holds full start and end dates, so no midnight fix is
            // applied. The VAT rate is read as tenths and then set to two decimals, so a raw 255
            // becomes 25.5 and then 25.50.
            return EndedTrip(
                tripDetail.tripId.toInt(),
                tripDetail.vehicleId,
                tripDetail.driverId.toString(),
                tripDetail.startDate,
                tripDetail.endDate,
                Distance(tripDetail.totalDistance.toLong()),
                Distance(tripDetail.hiredDistance.toLong()),
                createPrice(tripDetail.totalAmount.toInt() - tripDetail.extraAmount.toInt(), decimalDigits),
                createPrice(tripDetail.extraAmount.toInt(), decimalDigits),
                createPrice(tripDetail.tipsAmount.toInt(), decimalDigits),
                Payment.from(
                    // Payment type is sent as an ASCII digit
                    TripDetail.PaymentType.parseInt(tripDetail.paymentType.toInt() - 0x30),
                    tripDetail.creditCardNumber.trim(),
                    tripDetail.expirationDate,
                    tripDetail.authorizationNumber.toString(),
                ),
                tripDetail.vatAmount?.let { amount -> createPrice(amount.toInt(), decimalDigits) },
                tripDetail.vatRate?.let { rate ->
                    BigDecimal.valueOf(rate.toLong(), 1)
                        .setScale(2)
                },
                tripDetail.messageID
            )
        }

    }
}
