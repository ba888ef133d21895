/*
 * Configures a taximeter through a DigitaxTaximeterClient by sending batches of setup requests and
 * checking the replies. Writes of tariffs, prog dates, receipt headers and the extended setup go
 * through transferData, which wraps the payload in a start-setup, select-file, send, deselect,
 * end-setup sequence. In that sequence an empty reply list means success and a single
 * SetupFileError means failure. Reads select a file type, fetch its data and deselect it,
 * expecting exactly one FileData reply. Tariff bytes, whether just written or read back, are
 * decoded by parseTariffData, which first asks the meter for GeneralInformation to learn its
 * firmware and money decimal digits.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.DigitaxCharsets
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.SetupFileError
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.caldeno.Crc16
import com.caldeno.CrcCalculator

/**
 * Setup API implementation in which every request goes through one shared helper, and every
 * protocol or validation failure surfaces as TaximeterAPIException, except a wrong extended setup
 * size, which throws IllegalStateException.
 */
internal class DigitaxTaximeterSetupAPIImpl(
    taximeterClient: DigitaxTaximeterClient
) : DigitaxTaximeterSetupAPI {
    /**
     * Single queueing point for all requests; each method hands it a whole ordered batch and
     * inspects the batch's collected replies.
     */
    private val helper = TaximeterClientHelper(taximeterClient = taximeterClient)

    private companion object {
        private const val TAG = "DigitaxTxmSetupAPI"
        // Full tariff file size; shorter input is zero-padded up to it and longer input is
        // rejected.
        private const val TARIFF_DATA_SIZE = 2048
        private const val PROGDATES_DATA_SIZE = 400

        private const val RECEIPT_HEADER_FIRST_MAX_LINES = 3
        // Equals 3 lines of 24 characters; transferData checks the exact size, so the encoded
        // first header must come to exactly this many bytes.
        private const val RECEIPT_HEADER_FIRST_SIZE = 72
        private const val RECEIPT_HEADER_SECOND_MAX_LINES = 9
        // Equals 9 lines of 24 characters, checked the same exact way for the second header.
        private const val RECEIPT_HEADER_SECOND_SIZE = 216

        private const val RECEIPT_LINE_LENGTH = 24
    }

    /**
     * CRC-16 XMODEM calculator from the library, built on first use and reused for every transfer.
     */
    private val crcCalculator: CrcCalculator by lazy {
        CrcCalculator(Crc16.crc16Xmodem)
    }

    /**
     * Precondition: data must be exactly expectedDataSize bytes, otherwise nothing is sent. The
     * CRC is computed for every payload but is only attached when addCRC is true.
     */
    private suspend fun transferData(
        fileType: SetupRequests.DeviceFiletype,
        data: ByteArray,
        expectedDataSize: Int,
        addCRC: Boolean
    ) {
        if (data.size != expectedDataSize) {
            throw TaximeterAPIException("Data is of wrong size ${data.size}, expected size $expectedDataSize")
        }
        val crc = crcCalculator.Calc(data, 0, data.size)

        val requests = listOf(
            SetupRequests.StartSetupMode(),
            SetupRequests.SetupFileTransfer(fileType.toByte()),
            if (addCRC) {
                // Only the low 16 bits of the calculator's Int result are kept when converting to
                // Short for the UInt16 field.
                SetupRequests.SendFileDataWithCRC(data = data, crc = UInt16(crc.toShort()))
            } else {
                SetupRequests.SendFileData(data = data)
            },
            SetupRequests.SetupFileTransfer(fileType = SetupRequests.DeviceFiletype.None),
            SetupRequests.EndSetupMode()
        )
        // The file type is deselected with DeviceFiletype.None before setup mode ends, so the
        // sequence leaves no file selected.
        val responses = helper.queueMultiple(requests = requests)
        // No response means success, a single SetupFileError response means failure
        val ack = if (responses.all.isEmpty()) {
            null
        } else {
            // More than one reply is treated as a protocol error, not as several errors.
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val response = responses.all[0]
            // A lone reply of any other type is rejected rather than ignored.
            if (response !is SetupFileError) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${response.javaClass.kotlin.simpleName}, expected ${SetupFileError::class.simpleName}."
                )
            }
            response
        }
        if (ack != null) {
            throw TaximeterAPIException("Error transferring data to taximeter ${ack.error.name}")
        }
    }

    /**
     * Makes its own GeneralInfo round trip on every call, so callers that have just queued a batch
     * cause a second batch here. Exactly one GeneralInformation reply is required; no reply
     * throws.
     */
    private suspend fun parseTariffData(tariffData: ByteArray): List<DigitaxTariffInfo> {
        val requests = listOf(
            TaximeterRequests.GeneralInfo()
        )
        val responses = helper.queueMultiple(requests = requests)
        val response = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val first = responses.all[0]
            if (first !is GeneralInformation) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${first.javaClass.kotlin.simpleName}, expected ${GeneralInformation::class.simpleName}."
                )
            }
            first
        } ?: throw TaximeterAPIException("No response from taximeter client")

        val tariff = DigitaxTariff(data = tariffData)
        // Hourly price multiplier: 1 for SVE06 and 10 for SVM05 and NOR05. For example, a stored
        // hour value of 25 becomes an amount of 250 on NOR05 but 25 on SVE06.
        val f = when (response.firmware) {
            DigitaxFirmware.SVE06 -> 1
            DigitaxFirmware.SVM05,
            DigitaxFirmware.NOR05 -> 10
        }
        return when (response.firmware) {
            DigitaxFirmware.SVE06,
            DigitaxFirmware.SVM05,
            DigitaxFirmware.NOR05 -> {
                // One DigitaxTariffInfo per tariff block; any missing entry in a block reads as 0.
                tariff.blocks.map { (segment, data) ->
                    DigitaxTariffInfo(
                        blockId = segment,
                        tariffName = data[1]?.toInt() ?: 0,
                        tariffType = when (data[199]?.toInt() ?: 0) {
                            // Byte 199 picks the type: 0x00 is BreakPoint, 0xff is Fixed and 0xc0
                            // is Sum. Any other value, or a missing one, falls back to BreakPoint.
                            0x00 -> DigitaxTariffInfo.TariffType.BreakPoint
                            0xff -> DigitaxTariffInfo.TariffType.Fixed
                            0xc0 -> DigitaxTariffInfo.TariffType.Sum
                            else -> DigitaxTariffInfo.TariffType.BreakPoint
                        },
                        startPrice = createPrice(
                            amount = data[2]?.toInt() ?: 0,
                            decimalDigits = response.moneyDecimalDigits
                        ),
                        kmPrice = createPrice(
                            amount = (data[5]?.toInt() ?: 0) * 10,
                            decimalDigits = response.moneyDecimalDigits
                        ),
                        hourPrice = createPrice(
                            amount = (data[11]?.toInt() ?: 0) * f,
                            decimalDigits = response.moneyDecimalDigits
                        ),
                        minPrice = createPrice(
                            amount = data[12]?.toInt() ?: 0,
                            decimalDigits = response.moneyDecimalDigits
                        )
                    )
                }
            }
        }
    }

    /**
     * Sends the tariff file with a CRC, then decodes it. The returned info is decoded from the
     * bytes as passed in; the zero padding only affects what is sent.
     */
    override suspend fun setupTariffData(tariffData: ByteArray): List<DigitaxTariffInfo> {
        // Pad the tariff data with zeros up to the full tariff file size
        val data = when {
            tariffData.size > TARIFF_DATA_SIZE -> throw TaximeterAPIException(
                "Tariff data is too big ${tariffData.size}, max size $TARIFF_DATA_SIZE"
            )

            // copyOf pads with zero bytes, e.g. 1500 input bytes get 548 zeros appended to reach
            // 2048.
            tariffData.size < TARIFF_DATA_SIZE -> tariffData.copyOf(TARIFF_DATA_SIZE)
            else -> tariffData
        }
        transferData(
            SetupRequests.DeviceFiletype.Tariffs, data, TARIFF_DATA_SIZE,
            addCRC = true
        )
        return parseTariffData(tariffData = tariffData)
    }

    /**
     * Prog dates get no padding and no CRC, so the input must already be exactly 400 bytes.
     */
    override suspend fun setupProgdatesData(progdatesData: ByteArray) {
        transferData(
            SetupRequests.DeviceFiletype.ProgDates, progdatesData,
            PROGDATES_DATA_SIZE, addCRC = false
        )
    }

    /**
     * Right-pads each line with spaces to 24 characters and joins them with no separator, e.g.
     * ["TAXI", "123"] gives a 48-character string. An empty list gives an empty string. Too many
     * lines, or any line longer than 24, throws before anything is built.
     */
    private fun linesToString(lines: List<String>, maxLines: Int): String {
        if (lines.size > maxLines) {
            throw TaximeterAPIException("Too many lines specified, max $maxLines lines allowed")
        }
        var result = ""
        lines.forEachIndexed { index, line ->
            if (line.length > RECEIPT_LINE_LENGTH) {
                throw TaximeterAPIException("Line $index too big, max $RECEIPT_LINE_LENGTH allowed")
            }
            result += line.padEnd(RECEIPT_LINE_LENGTH, ' ')
        }

        return result
    }

    /**
     * Encodes the fixed-width text with the printer charset, so the byte count checked later
     * depends on that charset's encoding.
     */
    private fun linesToData(lines: List<String>, maxLines: Int): ByteArray {
        return linesToString(lines, maxLines).toByteArray(charset = DigitaxCharsets.DigitaxPrinter)
    }

    /**
     * The first header uses the direct-address path, not the file-transfer path below.
     */
    override suspend fun setupReceiptHeaderFirst(lines: List<String>) {
        setupReceiptHeaderWithDirectAddress(lines)
    }

    /**
     * Sends the padded header as a string through the request list built by programReceiptHeader.
     * There is no exact-size check here, so fewer than 3 lines are accepted. Reply handling
     * matches transferData: no reply is success and a single SetupFileError is failure.
     */
    suspend fun setupReceiptHeaderWithDirectAddress(lines: List<String>) {
        val header = linesToString(lines, RECEIPT_HEADER_FIRST_MAX_LINES)
        val responses = helper.queueMultiple(requests = SetupRequests.programReceiptHeader(header))
        val ack = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val response = responses.all[0]
            if (response !is SetupFileError) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${response.javaClass.kotlin.simpleName}, expected ${SetupFileError::class.simpleName}."
                )
            }
            response
        }
        if (ack != null) {
            throw TaximeterAPIException("Error transferring data to taximeter ${ack.error.name}")
        }
    }

    /**
     * Alternative first-header path through the FooterHeader file. Because transferData needs
     * exactly 72 bytes, the lines must encode to exactly that length.
     */
    suspend fun setupReceiptHeaderWithFileRequest(lines: List<String>) {
        transferData(
            SetupRequests.DeviceFiletype.FooterHeader,
            linesToData(lines, RECEIPT_HEADER_FIRST_MAX_LINES),
            RECEIPT_HEADER_FIRST_SIZE,
            false
        )
    }

    /**
     * Second header: up to 9 lines, but the encoded result must be exactly 216 bytes to pass
     * transferData.
     */
    override suspend fun setupReceiptHeaderSecond(lines: List<String>) {
        transferData(
            SetupRequests.DeviceFiletype.ReceiptHeader, linesToData(lines, RECEIPT_HEADER_SECOND_MAX_LINES),
            RECEIPT_HEADER_SECOND_SIZE, false
        )
    }

    /**
     * One request, and exactly one TaximeterChecksums reply is required; an empty reply list
     * throws instead of returning null.
     */
    override suspend fun getTaximeterChecksums(): TaximeterChecksums {
        val requests = listOf(
            SetupRequests.SetupFilesChecksum()
        )
        val responses = helper.queueMultiple(requests = requests)
        val response = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val first = responses.all[0]
            if (first !is TaximeterChecksums) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${first.javaClass.kotlin.simpleName}, expected ${TaximeterChecksums::class.simpleName}."
                )
            }
            first
        }
        return response ?: throw TaximeterAPIException("No response from taximeter client")
    }

    /**
     * Reads the tariff file by selecting it, fetching it and deselecting it, without entering
     * setup mode as the write path does. The single FileData reply is then decoded, which costs a
     * second batch for GeneralInfo.
     */
    override suspend fun readTariffInfo(): List<DigitaxTariffInfo> {
        val requests = listOf(
            SetupRequests.SetupFileTransfer(fileType = SetupRequests.DeviceFiletype.Tariffs),
            SetupRequests.GetFileData(fileType = SetupRequests.DeviceFiletype.Tariffs),
            SetupRequests.SetupFileTransfer(fileType = SetupRequests.DeviceFiletype.None)
        )
        val responses = helper.queueMultiple(requests = requests)
        val response = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val first = responses.all[0]
            if (first !is FileData) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${first.javaClass.kotlin.simpleName}, expected ${FileData::class.simpleName}."
                )
            }
            first
        } ?: throw TaximeterAPIException("No response from taximeter client")
        val tariffData = response.data
        return parseTariffData(tariffData = tariffData)
    }

    /**
     * Same select, fetch, deselect read as for tariffs. The raw bytes are wrapped in ExtendedSetup
     * without any size check.
     */
    override suspend fun getExtendedSetup(): ExtendedSetup {
        val requests = listOf(
            SetupRequests.SetupFileTransfer(fileType = SetupRequests.DeviceFiletype.ExtendedSetupFile),
            SetupRequests.GetFileData(fileType = SetupRequests.DeviceFiletype.ExtendedSetupFile),
            SetupRequests.SetupFileTransfer(fileType = SetupRequests.DeviceFiletype.None)
        )
        val responses = helper.queueMultiple(requests = requests)
        val response = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException(
                    "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
                )
            }
            val first = responses.all[0]
            if (first !is FileData) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${first.javaClass.kotlin.simpleName}, expected ${FileData::class.simpleName}."
                )
            }
            first
        } ?: throw TaximeterAPIException("No response from taximeter client")
        val data = response.data
        return ExtendedSetup(data = data)
    }

    /**
     * Accepts 1286 or 1288 bytes; a 1288-byte buffer is cut to its first 1286 bytes.
     * expectedDataSize is taken from the data itself, so transferData's size check always passes
     * here. A CRC is always added.
     */
    override suspend fun putExtendedSetup(extendedSetup: ExtendedSetup) {
        val data = when (extendedSetup.data.size) {
            1286 -> extendedSetup.data
            1288 -> extendedSetup.data.copyOf(1286)
            else -> throw IllegalStateException(
                "ExtendedSetup has wrong size: ${extendedSetup.data.size} != (1286 or 1288)"
            )
        }
        transferData(
            fileType = SetupRequests.DeviceFiletype.ExtendedSetupFile,
            data = data,
            expectedDataSize = data.size,
            addCRC = true
        )
    }

    /**
     * Fire-and-forget: the helper's replies are discarded, so a meter-side error reply does not
     * raise an exception here.
     */
    override suspend fun forceReloadTariffs() {
        helper.queueMultiple(
            listOf(
                SetupRequests.ForceTariffReload()
            )
        )
    }
}
