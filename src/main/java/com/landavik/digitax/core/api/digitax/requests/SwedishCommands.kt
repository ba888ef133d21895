package com.landavik.digitax.core.api.digitax.requests

/**
 * Each entry carries its one-byte command code, and codes are unique. No entry uses 0x06.
 */
enum class SwedishCommands(val command: Byte) {
    /** Set/get workshop data */
    SetWorkshopData(0x01),

    /** Set/get car plate */
    SetCarNumber(0x02),

    /** Set tariff number */
    SetTx(0x03),

    /** Get tariff description */
    GetTariffDescription(0x04),

    /** Set BookingId */
    SetBookingId(0x05),

    /** Set date of nearest sealing */
    SendSealingDate(0x07),

    /** Send the data from PeripheralIdFull */
    SendPeripheralId(0x08),

    GetShiftReport(0x09),

    /** Set/get the flag of shift data emptied in the printer */
    SetShiftEmptiedFlag(0x0A),

    /** Get the list of emptied file numbers (shifts saved to printer) */
    GetShiftsEmptiedFlags(0x0B),

    /** Set/get payment type */
    SetPaymentType(0x0C),

    /** Do part payment */
    DoPartPayment(0x0D),

    /** Get versions: taximeter, printer, fw, tariffs */
    GetSubVersion(0x0E),

    /** Print CRC of MES blocks */
    Unknown1(0x0F),

    /** Perform self-test, print service report */
    Unknown2(0x10),

    /** Printer must send a list of all shifts */
    GetListOfShiftNumbers(0x11),

    /** Print copy of the trip by receipt number */
    PrintCopyOfTrip(0x12),

    /** Set discount */
    SetDiscount(0x13),

    /** setting typed extras with per/ext VatAmount */
    SetExtrasWithVat(0x14),

    /**
     * Set/get extended data for shift report
     *
     * Data for the report:
     *
     * - orderId
     * - vatCode.
     */
    SetExtendedShiftData(0x15),

    /**
     * Set typed extras with both percent and exact VatAmount.
     *
     * Difference from Cmd0x14:
     *
     * Cmd0x14 accepts one VatC percent for all extras, parameters per/ext VatAmount
     * only. Cmd0x16 allows setting percent per extra.
     */
    SetExtendedExtrasWithVat(0x16),

    /** Check black keys from other managers */
    CheckBlackKey(0x17),

    /** Connect external printer to set top */
    SetPrinterCertification(0x18),
    /**
     * This semicolon ends the entry list and is required because the enum declares a function
     * after it.
     */
    ;

    /**
     * Returns the same code as command, so entries can be written directly as a byte.
     */
    fun toByte(): Byte {
        return command
    }
}
