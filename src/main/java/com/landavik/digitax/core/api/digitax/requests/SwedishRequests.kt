/*
 * Builds the request objects for commands sent under the "SV" code. Each nested class holds a
 * command byte as its first constructor property, taken by default from SwedishCommands, followed
 * by the fields that command needs. Each class extends Request, passing "SV" and, for commands
 * that read data back, a second code. The two functions at the end give shorter ways to build the
 * shift-emptied requests, returned as the base Request type.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32

object SwedishRequests {
    /**
     * Besides the command byte it has no fields, and it passes "UY" as its second code.
     */
    class CheckBlackKey(
        val swedishCommand: Byte = SwedishCommands.CheckBlackKey.toByte(),
    ) : Request("SV", "UY")

    /**
     * The amount is the only field, held as a UInt32.
     */
    class DoPartPayment(
        val swedishCommand: Byte = SwedishCommands.DoPartPayment.toByte(),
        val amount: UInt32,
    ) : Request("SV")

    class GetListOfShiftNumbers(
        val swedishCommand: Byte = SwedishCommands.GetListOfShiftNumbers.toByte(),
    ) : Request("SV", "SO")

    class GetSubVersion(
        val swedishCommand: Byte = SwedishCommands.GetSubVersion.toByte(),
    ) : Request("SV", "SV")

    class GetShiftsEmptied(
        val swedishCommand: Byte = SwedishCommands.GetShiftsEmptiedFlags.toByte(),
    ) : Request("SV", "SZ")

    /**
     * The only request here that also passes a boolean and a long to Request. The bucket is a var,
     * so it can be changed after the request is built.
     */
    class GetShiftReport(
        val swedishCommand: Byte = SwedishCommands.GetShiftReport.toByte(),
        var bucket: Byte,
    ) : Request("SV", "SQ", true, 2000L)

    class SetBookingId(
        val swedishCommand: Byte = SwedishCommands.SetBookingId.toByte(),
        val bookingId: UInt32
    ) : Request("SV")

    class SetCarNumber(
        val swedishCommand: Byte = SwedishCommands.SetCarNumber.toByte(),
        val carNumber: UInt16
    ) : Request("SV")

    /**
     * The payment type is a raw Byte, so it accepts any value. PaymentType.toByte gives the usual
     * values.
     */
    class SetPaymentType(
        val swedishCommand: Byte = SwedishCommands.SetPaymentType.toByte(),
        val paymentType: Byte
    ) : Request("SV") {
        enum class PaymentType {
            Cash,
            Invoice,
            NoShow,
            CreditCard,
            Unknown;

            /**
             * Unknown maps to 0 and the other types to 1 through 4. For example,
             * CreditCard.toByte() gives 4.
             */
            fun toByte(): Byte {
                return when (this) {
                    Cash -> 1
                    Invoice -> 2
                    NoShow -> 3
                    CreditCard -> 4
                    Unknown -> 0
                }
            }
        }
    }

    class SetExtendedShiftData(
        val swedishCommand: Byte = SwedishCommands.SetExtendedShiftData.toByte(),
        val breakTimeInMinutes: UInt16,
        val expenses: UInt32
    ) : Request("SV")

    /**
     * Eight UInt32 fields, in two groups of four: extraVat0 to extraVat3, then extraNoSalaryVat0
     * to extraNoSalaryVat3.
     */
    class SetExtendedExtrasWithVat(
        val swedishCommand: Byte = SwedishCommands.SetExtendedExtrasWithVat.toByte(),
        val extraVat0: UInt32,
        val extraVat1: UInt32,
        val extraVat2: UInt32,
        val extraVat3: UInt32,
        val extraNoSalaryVat0: UInt32,
        val extraNoSalaryVat1: UInt32,
        val extraNoSalaryVat2: UInt32,
        val extraNoSalaryVat3: UInt32
    ) : Request("SV") {
        companion object {
            /**
             * Sets every field to zero except extraVat3. So create() gives all zeros, and
             * create(UInt32(500)) sets only extraVat3 to 500.
             */
            fun create(extraVat3: UInt32 = UInt32(0)) = SetExtendedExtrasWithVat(
                extraVat0 = UInt32(
                    0
                ),
                extraVat1 = UInt32(
                    0
                ),
                extraVat2 = UInt32(
                    0
                ),
                extraVat3 = extraVat3,
                extraNoSalaryVat0 = UInt32(
                    0
                ),
                extraNoSalaryVat1 = UInt32(
                    0
                ),
                extraNoSalaryVat2 = UInt32(
                    0
                ),
                extraNoSalaryVat3 = UInt32(
                    0
                ),
            )
        }
    }

    /**
     * The certification array is marked with bytes = 16 through Options.
     */
    class SetPrinterCertification(
        val swedishCommand: Byte = SwedishCommands.SetPrinterCertification.toByte(),
        @Options(bytes = 16) val printerCertification: ByteArray
    ) : Request("SV")

    class SetShiftEmptied(
        val swedishCommand: Byte = SwedishCommands.SetShiftEmptiedFlag.toByte(),
        val bucket: Byte
    ) : Request("SV")

    /**
     * Passes the same command byte that the constructor's default would supply, so only the bucket
     * has to be given.
     */
    fun setShiftEmptied(bucket: Byte): Request =
        SetShiftEmptied(
            swedishCommand = SwedishCommands.SetShiftEmptiedFlag.toByte(),
            bucket = bucket
        )

    /**
     * Builds a request with only the command byte, the same as the class's default.
     */
    fun getShiftsEmptied(): Request =
        GetShiftsEmptied(
            swedishCommand = SwedishCommands.GetShiftsEmptiedFlags.toByte()
        )
}
