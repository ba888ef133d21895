/*
 * Builds the request objects for configuring a taximeter over the Digitax client. Each nested
 * class passes Request a two-letter operation code, the operation expected back (null where none
 * is awaited) and a wake-up flag, and its properties form the payload, many annotated with byte
 * counts through @Options. The functions at the top of the object assemble ordered lists of these
 * requests for one setup task, such as moving a pointer before a write or read, so callers send a
 * whole list in order. String payloads are space-padded to the widths their @Options annotations
 * declare, and DeviceFiletype supplies the one-byte file codes used by the file-transfer requests.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.M16File
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.toUInt16
import com.landavik.digitax.core.api.digitax.model.toUInt32
import com.landavik.digitax.core.api.digitax.model.toUInt8

object SetupRequests {

    /**
     * The five requests run in this order: setup mode opens, a transfer is selected with the
     * TaximeterId code (0x17), the four-byte value is sent, the selection is set to None (0x00),
     * and setup mode closes, so the closing two requests mirror the opening two.
     */
    fun programTaximeterId(taximeterId: UInt32): List<Request> = listOf(
        SetupRequests.StartSetupMode(),
        SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.TaximeterId),
        SetupRequests.SendFileDataUInt32(taximeterId),
        SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.None),
        SetupRequests.EndSetupMode(),
    )


    /**
     * Reads through GetFileData with the same 0x17 code and then selects None again; unlike
     * programTaximeterId it sends no setup-mode requests around it.
     */
    fun readTaximeterId(): List<Request> = listOf(
        SetupRequests.GetFileData(SetupRequests.DeviceFiletype.TaximeterId),
        SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.None),
    )


    fun programRegistrationId(registrationId: String): List<Request> {
        // Longer input throws IllegalArgumentException before any request is built; length counts
        // UTF-16 chars.
        require(registrationId.length <= 10) { "Too many characters" }

        // Pads to exactly 10 characters, matching SetRegistrationId's @Options(bytes = 10):
        // "ABC123" gains four trailing spaces, and an empty string becomes ten spaces.
        val paddedRegistrationId = registrationId.padEnd(10, ' ')

        // The pointer request is placed ahead of the write and the two must stay in this order.
        return listOf(
            SetupRequests.SetPointer.registrationId(),
            SetupRequests.SetRegistrationId(paddedRegistrationId),
        )
    }


    /**
     * Places the pointer move and the read between BIn (MU) and BOut (MP); the read asks for 10,
     * GetRegistrationId's default length.
     */
    fun readRegistrationId(): List<Request> = listOf(
        SetupRequests.BIn(),
        SetupRequests.SetPointer.registrationId(),
        SetupRequests.GetRegistrationId(),
        SetupRequests.BOut(),
    )


    fun programReceiptHeader(header: String): List<Request> {
        require(header.length <= 72) { "Too many characters" }

        val paddedHeader = header.padEnd(72, ' ')
        // The byte count after encoding depends on the DigitaxPrinter charset, while
        // SetReceiptHeader is annotated with 72 bytes.
        val headerBytes = paddedHeader.toByteArray(DigitaxCharsets.DigitaxPrinter)

        // After the write the pointer is set back to zero; readTransporterHeader also ends this
        // way, readReceiptHeader does not.
        return listOf(
            SetupRequests.SetPointer.receiptHeader(),
            SetupRequests.SetReceiptHeader(headerBytes),
            SetupRequests.SetPointer.zero(),
        )
    }


    /**
     * Reads with GetReceiptHeader's default length of 72.
     */
    fun readReceiptHeader(): List<Request> = listOf(
        SetupRequests.SetPointer.receiptHeader(),
        SetupRequests.GetReceiptHeader(),
    )


    fun programTransporterHeader(header: String): List<Request> {
        require(header.length <= 120) { "Too many characters" }

        // Same pattern as the registration id at width 120: a 100-character header gains 20
        // trailing spaces.
        val paddedHeader = header.padEnd(120, ' ')

        return listOf(
            SetupRequests.SetPointer.transporterHeader(),
            SetupRequests.SetTransportHeader(paddedHeader),
        )
    }


    /**
     * Reads 120, GetTransportHeader's default size, then returns the pointer to zero.
     */
    fun readTransporterHeader(): List<Request> = listOf(
        SetupRequests.SetPointer.transporterHeader(),
        SetupRequests.GetTransportHeader(),
        SetupRequests.SetPointer.zero(),
    )

    /**
     * Shares operation SI with SetupFileTransfer but adds a 20-wide string after the file-type
     * byte.
     */
    class SetTaximeterId(
        val fileType: Byte,

        @Options(bytes = 20)
        val byteArray: String,
    ) : Request(
        operation = "SI",
        expectedResponseOperation = null,
        wakesUp = false,
    ) {
        // Fills the byte from DeviceFiletype.CompanyName (0x2E) and space-pads the id to 20, so
        // the default "" yields 20 spaces.
        constructor(taximeterId: String = "") : this(
            fileType = SetupRequests.DeviceFiletype.CompanyName.toByte(),
            byteArray = taximeterId.padEnd(20),
        )
    }

    /**
     * Its default file byte is CompanyName (0x2E); GetFileData sends the same XD operation with
     * any code.
     */
    class GetTaximeterId(
        val value: Byte = SetupRequests.DeviceFiletype.CompanyName.toByte(),
    ) : Request(
        operation = "XD",
        expectedResponseOperation = "SD",
        wakesUp = false,
    )

    class EndSetupMode : Request(
        operation = "SF",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * Neither StartSetupMode (SE) nor EndSetupMode (SF) waits for a reply.
     */
    class StartSetupMode : Request(
        operation = "SE",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * Carries one UInt32 marked as four bytes; like SendFileData and SendFileDataWithCRC it sets
     * wakesUp and expects an XE reply.
     */
    class SendFileDataUInt32(

        @Options(bytes = 4)
        val data: UInt32,
    ) : Request(
        operation = "SD",
        expectedResponseOperation = "XE",
        wakesUp = true,
    )

    /**
     * programTaximeterId calls this twice, first with the file code and again with None after the
     * data.
     */
    class SetupFileTransfer(
        val fileType: Byte,
    ) : Request(
        operation = "SI",
        expectedResponseOperation = null,
        wakesUp = false,
    ) {
        /**
         * Converts through DeviceFiletype.toByte, so callers pass an enum constant instead of a
         * raw code.
         */
        constructor(fileType: DeviceFiletype) : this(
            fileType = fileType.toByte(),
        )
    }

    class SetKConstant(
        val kConstant: UInt32,
    ) : Request(
        operation = "AU",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * 0x43 [C] / 0x52 [R]
     */
    class GetClock : Request(
        operation = "CR",
        expectedResponseOperation = "CD",
        wakesUp = false,
    )

    /**
     * 0x43 [C] / 0x49 [I]
     */
    class SetClock(
        val minute: UInt8,
        val hour: UInt8,
        val month: UInt8,
        val day: UInt8,
        val year: UInt16,
        val dst: UInt8 = UInt8(0),
        val seconds: UInt8,
    ) : Request(
        operation = "CI",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * 0x53 [S] / 0x58 [X]
     */
    open class ReadData : Request(
        operation = "SX",
        expectedResponseOperation = "RD",
        wakesUp = false,
    )

    /**
     * 0x53 [S] / 0x58 [X]
     */
    class GetRegistrationId(
        @Options(bytes = 2)
        val byte2: UInt16 = 10.toUInt16(),
    ) : ReadData()

    /**
     * 0x49 [I] / 0x50 [P]
     */
    open class SetPointer(
        @Options(bytes = 3)
        val rawPointer: UInt32,
    ) : Request(
        operation = "IP",
        expectedResponseOperation = null,
        wakesUp = false,
    ) {
        companion object {
            fun zero(): SetPointer = SetPointer(0.toUInt32())

            /**
             * These fixed pointers are used only by the helper functions above; all three are
             * below 16777216, so they fit in three bytes.
             */
            fun registrationId(): SetPointer = SetPointer(41872.toUInt32())

            fun receiptHeader(): SetPointer = SetPointer(36382.toUInt32())

            fun transporterHeader(): SetPointer = SetPointer(35220.toUInt32())
        }
    }

    /**
     * Writes send RD, the same code ReadData waits for as its reply, and await nothing themselves;
     * subclasses add only their payload.
     */
    open class WriteData : Request(
        operation = "RD",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * Expects exactly 10 characters, which programRegistrationId guarantees by padding.
     */
    class SetRegistrationId(
        @Options(bytes = 10)
        val registrationId: String,
    ) : WriteData()

    /**
     * 0x53 [S] / 0x58 [X]
     */
    class GetReceiptHeader(
        val byte2: UInt16 = 72.toUInt16(),
    ) : ReadData()

    /**
     * Takes already-encoded bytes, unlike the string payloads of the registration and transporter
     * writes.
     */
    class SetReceiptHeader(
        @Options(bytes = 72)
        val receiptHeader: ByteArray,
    ) : WriteData()

    /**
     * 0x53 [S] / 0x58 [X]
     */
    class GetTransportHeader(
        val size: UInt16 = 120.toUInt16(),
    ) : ReadData()

    class SetTransportHeader(
        @Options(bytes = 120)
        val receiptHeader: String,
    ) : WriteData()

    /**
     * Sends GC and waits for a TC reply.
     */
    class SetupFilesChecksum : Request(
        operation = "GC",
        expectedResponseOperation = "TC",
        wakesUp = false,
    )

    /**
     * 0x47 [G] / 0x45 [E]
     */
    class ForceTariffReload : Request(
        operation = "GE",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * Sends ZC and waits for ZW.
     */
    class CheckFirmwareVersion : Request(
        operation = "ZC",
        expectedResponseOperation = "ZW",
        wakesUp = false,
    )

    /**
     * The primary constructor is private, so instances come only from an M16File; carId,
     * countryMask and forceUpdateFlag therefore always take their defaults of ten question marks,
     * five question marks and 1. The expected reply is an empty string rather than null.
     */
    class PrepareNewFirmwareArea private constructor(
        @Options(bytes = 10)
        val carId: String = "??????????",
        @Options(bytes = 5)
        val countryMask: String = "?????",
        @Options(bytes = 1)
        val forceUpdateFlag: UInt8 = 1.toUInt8(),
        @Options(bytes = 6)
        val fileType: String,
        @Options(bytes = 26)
        val deviceName: String,
        @Options(bytes = 6)
        val countryVersion: String,
        @Options(bytes = 18)
        val compileDate: String,
        @Options(bytes = 2)
        val firmwareCrc: UInt16,
        @Options(bytes = 2)
        val firmwareBaseAddressHighMid: UInt16,
    ) : Request(
        operation = "ZS",
        expectedResponseOperation = "",
        wakesUp = false,
    ) {
        // Copies six header fields from the parsed file; the CRC and base address are two-byte
        // values.
        constructor(m16File: M16File) : this(
            fileType = m16File.fileType,
            deviceName = m16File.deviceName,
            countryVersion = m16File.countryVersion,
            compileDate = m16File.compileDate,
            firmwareCrc = m16File.firmwareCrc,
            firmwareBaseAddressHighMid = m16File.firmwareBaseAddressHighMid,
        )
    }

    /**
     * Built only from an M16File: it takes the firmware CRC, the section base address, the file
     * data and the file CRC, in that order.
     */
    class SendNewFirmwareData private constructor(
        val firmwareCrc: UInt16,
        val sectionBaseAddressHighMid: UInt16,
        val data: ByteArray,
        val m16Crc: UInt16,
    ) : Request(
        operation = "ZD",
        expectedResponseOperation = "",
        wakesUp = false,
    ) {
        constructor(m16File: M16File) : this(
            firmwareCrc = m16File.firmwareCrc,
            sectionBaseAddressHighMid = m16File.sectionBaseAddressHighMid,
            data = m16File.fileData,
            m16Crc = m16File.fileCrc,
        )
    }

    /**
     * Has the same fields and defaults as PrepareNewFirmwareArea but sends ZG instead of ZS, so
     * both can be built from one M16File.
     */
    class StartFirmwareSelfProgramming private constructor(
        @Options(bytes = 10)
        val carId: String = "??????????",
        @Options(bytes = 5)
        val countryMask: String = "?????",
        @Options(bytes = 1)
        val forceUpdateFlag: UInt8 = 1.toUInt8(),
        @Options(bytes = 6)
        val fileType: String,
        @Options(bytes = 26)
        val deviceName: String,
        @Options(bytes = 6)
        val countryVersion: String,
        @Options(bytes = 18)
        val compileDate: String,
        @Options(bytes = 2)
        val firmwareCrc: UInt16,
        @Options(bytes = 2)
        val firmwareBaseAddressHighMid: UInt16,
    ) : Request(
        operation = "ZG",
        expectedResponseOperation = "",
        wakesUp = false,
    ) {
        constructor(m16File: M16File) : this(
            fileType = m16File.fileType,
            deviceName = m16File.deviceName,
            countryVersion = m16File.countryVersion,
            compileDate = m16File.compileDate,
            firmwareCrc = m16File.firmwareCrc,
            firmwareBaseAddressHighMid = m16File.firmwareBaseAddressHighMid,
        )
    }

    /**
     * Sends XD with a file code and expects SD; it is the only request here that sets
     * nMetersResponse to true.
     */
    class GetFileData(
        val value: Byte,
    ) : Request(
        operation = "XD",
        expectedResponseOperation = "SD",
        wakesUp = false,
        nMetersResponse = true,
    ) {
        constructor(fileType: SetupRequests.DeviceFiletype) : this(
            value = fileType.toByte(),
        )
    }

    class SendFileData(
        val data: ByteArray,
    ) : Request(
        operation = "SD",
        expectedResponseOperation = "XE",
        wakesUp = true,
        nMetersResponse = false,
    )

    /**
     * Same as SendFileData, with a two-byte CRC property following the data.
     */
    class SendFileDataWithCRC(
        val data: ByteArray,
        val crc: UInt16,
    ) : Request(
        operation = "SD",
        expectedResponseOperation = "XE",
        wakesUp = true,
        nMetersResponse = false,
    )

    /**
     * The SV requests differ only by their first payload byte from SwedishCommands; this one adds
     * data marked as 168 bytes.
     */
    class SendWorkshopData(
        val swedishCommand: Byte = SwedishCommands.SetWorkshopData.toByte(),

        @Options(bytes = 168)
        val data: ByteArray,
    ) : Request(
        operation = "SV",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    class SendSealingDate(
        val swedishCommand: Byte = SwedishCommands.SendSealingDate.toByte(),

        @Options(bytes = 3)
        val timeDiffFromBaseDate: UInt32,
    ) : Request(
        operation = "SV",
        expectedResponseOperation = null,
        wakesUp = false,
    ) {
        /**
         * toInt keeps the low 32 bits of the Long, and the value is marked as three bytes, which
         * hold values below 16777216; for example, 86400 fits.
         */
        constructor(timeDiffFromBaseDate: Long) : this(
            timeDiffFromBaseDate = UInt32(timeDiffFromBaseDate.toInt()),
        )
    }

    /**
     * Sends only its SwedishCommands byte under SV, as SetTx does.
     */
    class SendPeripheralId(
        val swedishCommand: Byte = SwedishCommands.SendPeripheralId.toByte(),
    ) : Request(
        operation = "SV",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    class SetTx(
        val swedishCommand: Byte = SwedishCommands.SetTx.toByte(),
    ) : Request(
        operation = "SV",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    class SynchronizeClock : Request(
        operation = "SY",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * BIn and BOut frame the reads in readRegistrationId; neither awaits a reply.
     */
    class BIn : Request(
        operation = "MU",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    class BOut : Request(
        operation = "MP",
        expectedResponseOperation = null,
        wakesUp = false,
    )

    /**
     * Declaration order does not set the wire codes; toByte maps each constant explicitly, so
     * TaximeterId, ordinal 9, sends 0x17.
     */
    enum class DeviceFiletype {
        None,
        Tariffs,
        ProgDates,
        MES1,
        MES2,
        RoofSignSettings,
        ReceiptHeader,
        FooterHeader,
        ExtendedSetupFile,
        TaximeterId,
        CompanyName,
        ;

        fun toByte(): Byte {
            // The when has no else branch, so a new constant fails to compile until it is given a
            // code.
            val value = when (this) {
                None -> 0x00
                Tariffs -> 0x01
                ProgDates -> 0x02
                MES1 -> 0x03
                MES2 -> 0x04
                RoofSignSettings -> 0x05
                ReceiptHeader -> 0x06
                FooterHeader -> 0x07
                ExtendedSetupFile -> 0x13
                TaximeterId -> 0x17
                CompanyName -> 0x2E
            }

            // Every code is below 0x80, so each converted byte stays positive.
            return value.toByte()
        }
    }
}
