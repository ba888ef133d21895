/*
 * Defines the byte codes used with the NW request and one Request subclass per setting, each
 * nested in the enum. In every subclass the first property, norwayCommand, defaults to its enum
 * entry's byte through toByte. A caller therefore passes the payload by name, as in
 * SetCarName(carName = "Taxi 1"), and can still override the byte as an ordinary constructor
 * argument. Payload fields are Strings, UInt8, UInt16 or UInt32 values, and each carries an
 * Options maxBytes value.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8

/**
 * Codes run from 0x01 to 0x12 but skip 0x10, so an entry's ordinal can't stand in for its byte;
 * CurrentTripDisplayMode has ordinal 15 but command 0x11.
 */
enum class NorwayCommands(val command: Byte) {
    CarName(0x01),
    RegNo(0x02),
    OrgNr(0x03),
    PhoneNumber(0x04),
    CO2(0x05),
    CO2Price(0x06),
    CurrentTripPhoneNumber(0x07),
    CurrentTripBestNumber(0x08),
    CurrentTripCustomerNumber(0x09),
    CurrentTripMiscGoodsAmount(0x0A),
    CurrentTripEnvDonation(0x0B),
    CurrentTripExtraFromAppAmount(0x0C),
    CurrentTripExtraFeeFromCreditCard(0x0D),
    CurrentTripTipsAmount(0x0E),
    CurrentTripPaymentByHospital(0x0F),
    CurrentTripDisplayMode(0x11),
    N1Message(0x12),
    ;

    /**
     * Returns the stored code, e.g. CurrentTripTipsAmount.toByte() is 0x0E; every nested class's
     * default norwayCommand is taken through this call.
     */
    fun toByte() = this.command

    /**
     * Because norwayCommand comes first and has a default, a positional call like SetCarName("Taxi
     * 1") doesn't compile; the String must be named.
     */
    class SetCarName(
        val norwayCommand: Byte = CarName.toByte(),
        @property:Options(maxBytes = 10)
        val carName: String,
    ) : Request("NW")

    class SetRegNumber(
        val norwayCommand: Byte = RegNo.toByte(),
        @property:Options(maxBytes = 14)
        val regNumber: String
    ) : Request("NW")

    class SetOrgNumber(
        val norwayCommand: Byte = OrgNr.toByte(),
        @property:Options(maxBytes = 14)
        val orgNumber: String
    ) : Request("NW")

    class SetPhoneNumber(
        val norwayCommand: Byte = PhoneNumber.toByte(),
        @property:Options(maxBytes = 14)
        val phoneNumber: String
    ) : Request("NW")

    class SetCO2(
        val norwayCommand: Byte = NorwayCommands.CO2.toByte(),
        @property:Options(maxBytes = 2)
        val co2: UInt16
    ) : Request("NW")

    class SetCO2Price(
        val norwayCommand: Byte = NorwayCommands.CO2Price.toByte(),
        @property:Options(maxBytes = 2)
        val co2Price: UInt16
    ) : Request("NW")

    class SetCurrentPhoneNumber(
        val norwayCommand: Byte = CurrentTripPhoneNumber.toByte(),
        @property:Options(maxBytes = 14)
        val phoneNumber: String
    ) : Request("NW")

    class SetCurrentBestNumber(
        val norwayCommand: Byte = CurrentTripBestNumber.toByte(),
        @property:Options(maxBytes = 14)
        val bestNumber: String
    ) : Request("NW")

    class SetCurrentCustomerNumber(
        val norwayCommand: Byte = CurrentTripCustomerNumber.toByte(),
        @property:Options(maxBytes = 14)
        val customerNumber: String
    ) : Request("NW")


    /**
     * Carries two UInt16 payload fields, goodsAmount declared before goodsVat, each with maxBytes
     * 2.
     */
    class SetCurrentMiscGoods(
        val norwayCommand: Byte = CurrentTripMiscGoodsAmount.toByte(),
        @property:Options(maxBytes = 2)
        val goodsAmount: UInt16,
        @property:Options(maxBytes = 2)
        val goodsVat: UInt16
    ) : Request("NW")

    class SetCurrentEnvDonation(
        val norwayCommand: Byte = CurrentTripEnvDonation.toByte(),
        @property:Options(maxBytes = 2)
        val amount: UInt16
    ) : Request("NW")

    class SetCurrentExtraFromAppAmount(
        val norwayCommand: Byte = CurrentTripExtraFromAppAmount.toByte(),
        @property:Options(maxBytes = 2)
        val amount: UInt16,
    ) : Request("NW")

    class SetCurrentExtraFeeFromCreditCard(
        val norwayCommand: Byte = CurrentTripExtraFeeFromCreditCard.toByte(),
        @property:Options(maxBytes = 2)
        val amount: UInt16,
    ) : Request("NW")

    /**
     * Tips and hospital payment use UInt32 with maxBytes 4, while the other amount setters use
     * UInt16 with maxBytes 2.
     */
    class SetCurrentTipsAmount(
        val norwayCommand: Byte = CurrentTripTipsAmount.toByte(),
        @property:Options(maxBytes = 4)
        val amount: UInt32,
    ) : Request("NW")

    class SetCurrentPaymentByHospital(
        val norwayCommand: Byte = CurrentTripPaymentByHospital.toByte(),
        @property:Options(maxBytes = 4)
        val amount: UInt32,
    ) : Request("NW")

    /**
     * The single payload byte is named amount even though its command byte is
     * CurrentTripDisplayMode.
     */
    class SetCurrentDisplayMode(
        val norwayCommand: Byte = CurrentTripDisplayMode.toByte(),
        @property:Options(maxBytes = 1)
        val amount: UInt8,
    ) : Request("NW")

    /**
     * The only class here with no payload and a second code, N1, passed to Request.
     */
    class GetN1Message(
        val norwayCommand: Byte = N1Message.toByte()
    ) : Request("NW", "N1")

}
