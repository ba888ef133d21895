/*
 * Converts taximeter request objects into byte messages, and incoming byte messages back into
 * typed data objects. createMessage walks a request's primary-constructor parameters in order,
 * reads each matching public property and hands the value, with its Options annotation, to a
 * MessageMapper that writes into a BinaryWriter. The resulting bytes are paired with the request's
 * command. parseMessage passes the two-letter command and body to parseCommand, which picks a
 * target class and reads it with the same mapper. The factory's only changing state is the
 * firmware taken from the last "SG" message, which decides how later "RQ" odometer replies are
 * read.
 */
package com.landavik.digitax.core.api.digitax.client.simple

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.ProtocolException
import com.landavik.digitax.core.api.digitax.messages.ApprovalAnswer
import com.landavik.digitax.core.api.digitax.messages.BinaryData
import com.landavik.digitax.core.api.digitax.messages.BlackKeyState
import com.landavik.digitax.core.api.digitax.messages.CurrentFare
import com.landavik.digitax.core.api.digitax.messages.CurrentFirmwareVersion
import com.landavik.digitax.core.api.digitax.messages.CurrentOdometerValue
import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.messages.DataBlob
import com.landavik.digitax.core.api.digitax.messages.DeviceKeyPressed
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.FullShiftDetails
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.HardwareId
import com.landavik.digitax.core.api.digitax.messages.MESDetail
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.PrinterStatus
import com.landavik.digitax.core.api.digitax.messages.RequestingGpsPosition
import com.landavik.digitax.core.api.digitax.messages.SetupFileError
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.messages.TariffAnswer
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.messages.UnknownCommand
import com.landavik.digitax.core.api.digitax.messages.VirtualKeystrokeMessage
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.MessageData
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayShiftData
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.debugPrintObject
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * Each instance keeps its own remembered firmware, so an "SG" parsed by one factory does not
 * affect "RQ" parsing in another.
 */
class MessageFactory {
    //-- Marshalling
    //-- Convert: Kotlin object -> byte array
    private val mapper = MessageMapper()

    /**
     * Output field order follows constructor parameter order, not property declaration order, so
     * reordering constructor parameters changes the bytes sent. An IllegalArgumentException raised
     * while looking up or writing a value is rewrapped as a ProtocolException that names the
     * request.
     */
    fun createMessage(request: MessageData): Message {
        val writer = BinaryWriter()

        val buffer = try {
            val dataKClass = request::class

            // The constructor supplies both the list of fields to send and their order, so a class
            // without a primary constructor cannot be marshalled.
            val ctor = dataKClass.primaryConstructor
                ?: throw IllegalArgumentException("Class ${dataKClass.qualifiedName} must have a constructor")

            for (param in ctor.parameters) {
                // Only the first Options annotation counts; a parameter without one passes null
                // options to the mapper.
                val options: Options? = param.annotations.filterIsInstance<Options>().firstOrNull()
                // Skipped parameters contribute no bytes at all, not even a placeholder.
                if (options?.skip == true) { //Skip those marked for skipping
                    continue //And skip to next parameter
                }

                // Properties are matched to parameters by name, and only public ones qualify, so a
                // parameter backed by a private property makes marshalling fail.
                val props = dataKClass.memberProperties
                val prop: KProperty1<out MessageData, *> = props
                    .filter { p -> p.visibility == KVisibility.PUBLIC }
                    .firstOrNull { it.name == param.name }
                    ?: throw IllegalArgumentException("Class ${dataKClass.qualifiedName} has no property for constructor parameter ${param.name}")

                // The cast lets get accept the request through its MessageData type. A null
                // property value is rejected, so a nullable field can only be sent when it is
                // marked skip.
                @Suppress("UNCHECKED_CAST")
                val value = (prop as KProperty1<Any, *>).get(request) ?: throw IllegalArgumentException("Failed to get value ${dataKClass.qualifiedName}.${param.name}")

                try {
                    mapper.marshalPropertyValue(writer, param, options, value)
                } catch (ex: MessageMapper.UnsupportedTypeException) {
                    throw ex
                }
            }

            // The writer has by now accumulated the encoded values of every non-skipped parameter,
            // in order.
            writer.stream.toByteArray()
        } catch (ex: IllegalArgumentException) { //-- Illegal argument exception
            throw ProtocolException("Failed to marshal request: $request. Exception in mapper: $ex", ex)
        }
        return Message(request.command, buffer)
    }

    //-- Parsing
    //-- Convert: byte array -> Kotlin object

    private var taximeterVersion : DigitaxFirmware? = null

    /**
     * Fails fast on a message without packets, rather than treating it as an empty body. Every
     * message except "AR" gets a full object dump plus a one-line log. "AR" logs only four status
     * fields.
     */
    @ExperimentalStdlibApi
    suspend fun parseMessage(message : Message) : TaximeterMessageData {
        if (message.packets.isEmpty()) {
            throw IllegalStateException("Should never try to parse a message with no packets")
        }

        val input = message.body
        val msg = parseCommand(message.command, input)

        if(msg.command != "AR") {
            debugPrintObject(msg, TAG)
            log.debug("MESSAGE", "Received Message <- ${msg::class.simpleName}[${message.command}]")
        } else {
            // From here the name message refers to the parsed status, not to the incoming Message
            // parameter.
            val message = msg as NorwayStatus
            val status = message.status
            val paymentType = message.paymentType
            val fare = message.fareAmount
            val tripPrice = message.tripPrice
            log.debug("MESSAGE", "NorwayStatus status[$status] - paymentType[$paymentType], fare[$fare], tripPrice[$tripPrice]")
        }

        return msg
    }

    /**
     * A new BinaryReader wraps the body for each read. Some commands need no body: "EC", "Q9" and
     * "XZ" become bare TaximeterMessageData, and the printer, key and approval codes are decoded
     * from the command alone. "PO" adds the first body byte, or 0 when the body is empty. Any
     * unlisted command is logged as hex and then throws.
     */
    @ExperimentalStdlibApi
    suspend fun parseCommand(command: String, data: ByteArray): TaximeterMessageData = when (command) {
        "SS" -> mapper.read(ShiftDetails::class, BinaryReader(data), true)
        "AR" -> mapper.read(NorwayStatus::class, BinaryReader(data), true)
        "B5" -> mapper.read(HardwareId::class, BinaryReader(data), true)
        "CD" -> mapper.read(CurrentTime::class, BinaryReader(data), true)
        "EC" -> TaximeterMessageData("EC")
        "GR" -> mapper.read(RequestingGpsPosition::class, BinaryReader(data), true)
        "ID" -> mapper.read(OpenedShiftDetails::class, BinaryReader(data), true)
        "MF" -> mapper.read(CurrentFare::class, BinaryReader(data), true)
        "PB" -> PrinterStatus(PrinterStatus.Status.Busy)
        "PO" -> PrinterStatus(PrinterStatus.Status.OutOfLine, if (data.isNotEmpty()) data[0].toInt() else 0)
        "PR" -> PrinterStatus(PrinterStatus.Status.Ready)
        "Q9" -> TaximeterMessageData("Q9")
        "RD" -> mapper.read(DataBlob::class, BinaryReader(data), true)
        "RQ" -> when (taximeterVersion) {
            // Before any "SG" has been parsed, the firmware is null, so "RQ" falls through to the
            // SVE06 layout. Only SVM05 and NOR05 firmware select the SVM05 layout.
            DigitaxFirmware.SVM05, DigitaxFirmware.NOR05 -> mapper.read(CurrentOdometerValue.SVM05::class, BinaryReader(data), true)
            else -> mapper.read(CurrentOdometerValue.SVE06::class, BinaryReader(data), true)
        }
        "SB" -> mapper.read(MeterStatusExtended::class, BinaryReader(data), true)
        "SD" -> mapper.read(FileData::class, BinaryReader(data), true)
        "SQ" -> mapper.read(BinaryData::class, BinaryReader(data), true)
        "SZ" -> mapper.read(EmptiedShifts::class, BinaryReader(data), true)
        "TC" -> mapper.read(TaximeterChecksums::class, BinaryReader(data), true)
        "TM" -> mapper.read(MESDetail::class, BinaryReader(data), true)
        "TQ" -> mapper.read(TariffAnswer::class, BinaryReader(data), true)
        "UK" -> mapper.read(UnknownCommand::class, BinaryReader(data), true)
        "V1" -> mapper.read(TripDetailEx::class, BinaryReader(data), true)
        "UY" -> mapper.read(BlackKeyState::class, BinaryReader(data), true)
        "VK" -> mapper.read(VirtualKeystrokeMessage::class, BinaryReader(data), true)
        "XE" -> mapper.read(SetupFileError::class, BinaryReader(data), true)
        "XZ" -> TaximeterMessageData("XZ")
        "ZW" -> mapper.read(CurrentFirmwareVersion::class, BinaryReader(data), true)
        "K0" -> DeviceKeyPressed(DeviceKey.OP)
        "K1" -> DeviceKeyPressed(DeviceKey.K1)
        "K2" -> DeviceKeyPressed(DeviceKey.K2)
        "K3" -> DeviceKeyPressed(DeviceKey.K3)
        "K4" -> DeviceKeyPressed(DeviceKey.K4)
        "SM" -> mapper.read(MeterStatusChange::class, BinaryReader(data), true)
        "SN" -> mapper.read(MeterStatusDetails::class, BinaryReader(data), true)
        "SO" -> mapper.read(ShiftList::class, BinaryReader(data), true)
        "Y0" -> ApprovalAnswer(false)
        "Y1" -> ApprovalAnswer(true)
        "ST" -> mapper.read(TripDetail::class, BinaryReader(data), true)
        "SG" -> {
            // Recording the firmware here is a side effect that changes how every later "RQ" on
            // this instance is read. The parsed object is still returned unchanged.
            val generalinformation = mapper.read(GeneralInformation::class, BinaryReader(data), true)
            taximeterVersion = generalinformation.firmware
            generalinformation
        }
        "SF" -> mapper.read(FullShiftDetails::class, BinaryReader(data), true)
        "N2" -> mapper.read(NorwayShiftData::class, BinaryReader(data), true)
        "N1" -> mapper.read(NorwayPartPayment::class, BinaryReader(data), true)
        else -> logAndThrowUnhandledData(command, data)
    }

    /**
     * Builds the same uppercase hex dump as the throwing variant but returns a bare
     * TaximeterMessageData carrying the command instead of failing. For example, body bytes 0x0A
     * and -1 log as "0AFF", because %02X formats a negative Byte as its unsigned value.
     */
    private fun logAndReturnData(command: String, data: ByteArray): TaximeterMessageData {
        var dataHex = ""
        for (b in data) {
            val digit = String.format("%02X", b)
            dataHex += digit
        }
        log.debug(TAG, "Unknown command: $command -> Body: $dataHex")
        return TaximeterMessageData(command)
    }

    /**
     * The Nothing return type lets this call stand as the else branch of parseCommand's when
     * expression. The body is logged before the exception so the raw bytes of an unhandled command
     * are kept.
     */
    private fun logAndThrowUnhandledData(command: String, data: ByteArray): Nothing {
        var dataHex = ""
        for (b in data) {
            val digit = String.format("%02X", b)
            dataHex += digit
        }
        log.debug(TAG, "Unknown command: $command -> Body: $dataHex")
        throw IllegalArgumentException("Unhandled packet message $command")
    }

    /**
     * Cuts the array into consecutive slices of at most size bytes, with only the last one
     * shorter. For example, 10 bytes with size 4 give slices of 4, 4 and 2 bytes. An empty array
     * never calls block. As a member extension, it is usable only where a MessageFactory is in
     * scope.
     */
    fun ByteArray.forEachChunk(size: Int, block: (ByteArray) -> Unit) {
        var startIndex = 0
        while (startIndex < this.size) {
            val endIndex = startIndex + size - 1
            val slice = sliceArray(startIndex..minOf(endIndex, this.size - 1))
            block(slice)
            startIndex += size
        }
    }

    /**
     * Slices like forEachChunk, but block may return arrays of any length, and the results are
     * joined in slice order. For example, 5 bytes with size 2 give slices of 2, 2 and 1 bytes. If
     * block doubles each slice, the result is 4 + 4 + 2 = 10 bytes.
     */
    fun ByteArray.flatMapChunk(size: Int, block: (ByteArray) -> ByteArray): ByteArray {
        val slices = mutableListOf<ByteArray>()
        var startIndex = 0
        var totalSize = 0;
        while (startIndex < this.size) {
            val endIndex = startIndex + size - 1
            val slice = sliceArray(startIndex..minOf(endIndex, this.size - 1))
            val mappedSlice = block(slice)
            totalSize += mappedSlice.size
            slices += mappedSlice
            startIndex += size
        }

        var currentByteIndex = 0;
        // The output is allocated once from the summed mapped lengths, so the copies below fill it
        // exactly with no resizing.
        val newByteArray = ByteArray(totalSize)
        slices.forEach { slice ->
            slice.copyInto(
                destination = newByteArray,
                destinationOffset = currentByteIndex,
                startIndex = 0,
                endIndex = slice.size,
            )
            // Advancing by each slice's own length keeps the pieces contiguous even when block
            // returns arrays of unequal size.
            currentByteIndex += slice.size
        }

        return newByteArray
    }

    companion object {
        /**
         * Tag under which this class writes its debug logs and object dumps.
         */
        private const val TAG = "MessageFactory"
    }
}
