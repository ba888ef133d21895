/*
 * Turns a received taximeter message, made of one or more packets, into a typed
 * TaximeterMessageData object. createMessageData joins the packet bodies in order, wraps the bytes
 * in an EncodedReaderWrapper using the given encoding, and dispatches on the first packet's
 * command either to a MessageBodyMapper read of the matching class or to a value built directly.
 * The factory keeps state between calls: an "SG" reply stores the firmware in taximeterVersion,
 * and that value later picks the odometer layout for "RQ". So an "SG" message must be parsed
 * before "RQ" for the SVM05 layout to be chosen. Unknown commands are logged as hex and rejected.
 */
package com.landavik.digitax.core.api.digitax.client

import com.landavik.digitax.core.api.digitax.messages.BinaryData
import com.landavik.digitax.core.api.digitax.messages.BlackKeyState
import com.landavik.digitax.core.api.digitax.messages.CurrentFare
import com.landavik.digitax.core.api.digitax.messages.CurrentFirmwareVersion
import com.landavik.digitax.core.api.digitax.messages.CurrentOdometerValue
import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.messages.DataBlob
import com.landavik.digitax.core.api.digitax.messages.DeviceKeyPressed
import com.landavik.digitax.core.api.digitax.messages.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.FullShiftDetails
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.HardwareId
import com.landavik.digitax.core.api.digitax.messages.MESDetail
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.PrinterStatus
import com.landavik.digitax.core.api.digitax.messages.RequestingGpsPosition
import com.landavik.digitax.core.api.digitax.messages.SetupFileError
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.messages.Subversion
import com.landavik.digitax.core.api.digitax.messages.TariffAnswer
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.messages.UnknownCommand
import com.landavik.digitax.core.api.digitax.messages.VirtualKeystrokeMessage
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.Message
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.debugPrintObject

import java.io.ByteArrayInputStream

/**
 * The same encoding both feeds the reader used by the mapper and decodes the full body for shift
 * data.
 */
class MessageDataFactory(private val encoding: Encoding, private val mapper: MessageBodyMapper) {

    /**
     * Stays null until an "SG" message is parsed; while it is null, or holds any firmware other
     * than SVM05, "RQ" is read with the SVE06 layout.
     */
    var taximeterVersion : DigitaxFirmware? = null

    /**
     * Builds the typed value for one complete message and logs it before returning it.
     */
    suspend fun createMessageData(message: Message): TaximeterMessageData {

        // The first packet is required below for the command, so an empty message is rejected here
        // instead of failing on packets[0].
        if (message.packets.isEmpty()) {
            throw IllegalStateException("Should never try to parse a message with no packets")
        }

        //Get the packet bodies, joining the received message packets
        val bytes = mutableListOf<Byte>().apply {
            // Bodies are appended in packet order, so a body split over several packets is read as
            // one continuous stream.
            message.packets.forEach {
                this.addAll(it.body)
            }
        }

        // The reader only sees the body bytes, not the packet headers.
        val wrapper = EncodedReaderWrapper(ByteArrayInputStream(bytes.toByteArray()), encoding)
        // Only the first packet's command selects the parser; the commands of later packets are
        // not checked.
        val requestCommand = message.packets[0].fullCommand

        val parseMessageData = parseMessageData(requestCommand, wrapper)
        // Besides the fields the mapper read, shift data also keeps the whole body decoded at
        // once, whatever the mapper consumed.
        if(parseMessageData is ShiftData){
            parseMessageData.allData= encoding.decodeAll(bytes)
        }

        debugPrintObject(parseMessageData, TAG)

        // Logs the class name and the command of the parsed value to trace incoming traffic.
        log.debug("MESSAGE", "Received Message <- ${parseMessageData::class.simpleName}[${parseMessageData.command}]")
        return parseMessageData
    }

    /**
     * Reading advances the shared wrapper, so each branch consumes the body from its start; the
     * printer and key branches build fixed values and leave the body unread.
     */
    private suspend fun parseMessageData(requestCommand: String, wrapper: ReaderWrapper): TaximeterMessageData {
        return when (requestCommand) {
            "MF" -> mapper.read(CurrentFare::class, wrapper, true) // Current fare
            "XE" -> mapper.read(SetupFileError::class, wrapper, true) // Setup File error
            "SO" -> mapper.read(ShiftList::class, wrapper, true) // Shift list
            "PR" -> PrinterStatus(PrinterStatus.Status.Ready) // Printer ready
            "PB" -> PrinterStatus(PrinterStatus.Status.Busy) // Printer busy
            "PO" -> PrinterStatus(PrinterStatus.Status.OutOfLine) // Printer out of line
            "SG" -> mapper.read(GeneralInformation::class, wrapper, true).apply {
                // apply returns the GeneralInformation itself, so the caller still gets the parsed
                // message while its firmware is saved for later "RQ" replies.
                taximeterVersion = firmware
            } // General Information
            "SD" -> mapper.read(FileData::class, wrapper, true) // File data
            "SF" -> mapper.read(FullShiftDetails::class, wrapper, true) // ShiftFull Details
            "SS" -> mapper.read(ShiftDetails::class, wrapper, true) // Shift details
            "SZ" -> mapper.read(EmptiedShifts::class, wrapper, true) // Emptied shifts
            "UK" -> mapper.read(UnknownCommand::class, wrapper, true)
            "SV" -> mapper.read(Subversion::class, wrapper, true) // Subversion
            "RQ" -> if(taximeterVersion
                == DigitaxFirmware.SVM05) mapper.read(CurrentOdometerValue.SVM05::class, wrapper, true)
            else
                mapper.read(CurrentOdometerValue.SVE06::class, wrapper, true) // Odometer reading, layout depends on firmware
            "UY" -> mapper.read(BlackKeyState::class, wrapper, true) // Taxi meter black key state
            "VK" -> mapper.read(VirtualKeystrokeMessage::class, wrapper, true)
            "SQ" -> mapper.read(BinaryData::class, wrapper, true) // Binary data
            "ID" -> mapper.read(OpenedShiftDetails::class, wrapper, true) // Opened Shift Details
            "ST" -> mapper.read(TripDetail::class, wrapper, true) // Trip detail
            "TM" -> mapper.read(MESDetail::class, wrapper, true) // MES detail
            "SM" -> mapper.read(MeterStatusChange::class, wrapper, true)
            "SB" -> mapper.read(MeterStatusExtended::class, wrapper, true)
            "B5" -> mapper.read(HardwareId::class, wrapper, true)
            "CD" -> mapper.read(CurrentTime::class, wrapper, true)
            "TC" -> mapper.read(TaximeterChecksums::class, wrapper, true)
            "V1" -> mapper.read(TripDetailEx::class, wrapper, true)
            "K0" -> DeviceKeyPressed(DeviceKey.OP)
            "K1" -> DeviceKeyPressed(DeviceKey.K1)
            "K2" -> DeviceKeyPressed(DeviceKey.K2)
            "K3" -> DeviceKeyPressed(DeviceKey.K3)
            "K4" -> DeviceKeyPressed(DeviceKey.K4)
            "TQ" -> mapper.read(TariffAnswer::class, wrapper, true)
            "GR" -> mapper.read(RequestingGpsPosition::class, wrapper, true)
            "ZW" -> mapper.read(CurrentFirmwareVersion::class, wrapper, true)
            "RD" -> mapper.read(DataBlob::class, wrapper, true)

            else -> {
                // Reads whatever body is left so it can be logged before the message is rejected.
                val remaining: List<Byte> = wrapper.readAll()
                // Each byte becomes two uppercase hex digits with no separator, so bytes 0x0A and
                // 0xFF log as "0AFF".
                log.debug(TAG, "Unparsed Message Body: ${remaining.fold("") { acc, b -> acc + "%02X".format(b) }}")
                // An unmatched command ends parsing with an exception, so callers must handle
                // IllegalArgumentException for commands outside the list above.
                throw IllegalArgumentException("Unhandled packet requestCommand $requestCommand")
            }
        }
    }

    companion object {
        /**
         * Log tag shared by the debug dump and the unparsed-body message.
         */
        private const val TAG = "MessageDataFactory"
    }
}
