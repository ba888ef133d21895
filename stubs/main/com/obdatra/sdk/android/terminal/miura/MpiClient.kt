/* Replacement of the card terminal vendor SDK (no registry serves it): only the members the project calls, written from its callers. It speaks a plain line protocol of its own to the terminal stand-in over the Connector streams. */
package com.obdatra.sdk.android.terminal.miura

import com.obdatra.sdk.android.terminal.miura.api.objects.BatteryData
import com.obdatra.sdk.android.terminal.miura.api.objects.P2PEStatus
import com.obdatra.sdk.android.terminal.miura.api.objects.SoftwareInfo
import com.obdatra.sdk.android.terminal.miura.comms.MpiProtocolSession
import com.obdatra.sdk.android.terminal.miura.enums.BacklightSettings
import com.obdatra.sdk.android.terminal.miura.enums.InterfaceType
import com.obdatra.sdk.android.terminal.miura.enums.OnlinePINError
import com.obdatra.sdk.android.terminal.miura.enums.P2PEInitError
import com.obdatra.sdk.android.terminal.miura.enums.ResetDeviceType
import com.obdatra.sdk.android.terminal.miura.enums.SelectFileMode
import com.obdatra.sdk.android.terminal.miura.enums.StatusSettings
import com.obdatra.sdk.android.terminal.miura.enums.TransactionResponse
import com.obdatra.sdk.android.terminal.miura.enums.TransactionType
import com.obdatra.sdk.android.terminal.miura.events.MpiEvents
import com.obdatra.sdk.android.terminal.miura.tlv.HexUtil
import com.obdatra.sdk.android.terminal.miura.tlv.TLVObject
import com.obdatra.sdk.android.terminal.miura.tlv.TLVParser
import java.net.URLEncoder
import java.util.Date

/**
 * The commands of an open terminal session. Each sends one request line and reads its answer
 * ("OK …" or "ERR code"); text goes URL-encoded, binary data as hex.
 */
class MpiClient(private val session: MpiProtocolSession, val mpiEvents: MpiEvents) {

    enum class OnlinePinResultType { PinEnteredOk, BypassedPinEntry, CancelOrTimeout }

    class OnlinePinResult(
        @JvmField val mType: OnlinePinResultType,
        @JvmField val PinData: ByteArray?,
        @JvmField val PinKsn: ByteArray?
    )

    enum class GetNumericDataError { UserCancelled, Timeout, InvalidParameter, InternalError }

    /** A block of a file read from the terminal. */
    class BinaryResponse(val body: ByteArray) {
        fun isSuccess(): Boolean = true
    }

    private fun call(vararg parts: Any?): Array<String>? =
        session.call(parts.joinToString(" ") { it?.toString() ?: "-" })

    private fun ok(vararg parts: Any?): Array<String>? = call(*parts)?.takeIf { it[0] == "OK" }

    private fun text(value: String): String = URLEncoder.encode(value, "UTF-8")

    private fun flag(value: Boolean): String = if (value) "1" else "0"

    private fun transaction(vararg parts: Any?): Result<ByteArray, TransactionResponse> {
        val answer = call(*parts) ?: return Result.Error(TransactionResponse.TIMEOUT)
        return if (answer[0] == "OK") Result.Success(HexUtil.hexToBytes(answer[1]))
        else Result.Error(TransactionResponse.of(answer.getOrElse(1) { "UNKNOWN" }))
    }

    fun cardStatus(
        interfaceType: InterfaceType,
        enableUnsolicited: Boolean,
        enableAtr: Boolean,
        enableTrack1: Boolean,
        enableTrack2: Boolean,
        enableTrack3: Boolean
    ): Boolean = ok("CARD_STATUS", flag(enableUnsolicited), flag(enableAtr), flag(enableTrack1), flag(enableTrack2), flag(enableTrack3)) != null

    fun abortTransaction(interfaceType: InterfaceType): Boolean = ok("ABORT") != null

    fun displayText(
        interfaceType: InterfaceType,
        text: String,
        clearDisplay: Boolean,
        append: Boolean,
        wrapText: Boolean
    ): Boolean = ok("DISPLAY_TEXT", text(text), flag(clearDisplay), flag(append), flag(wrapText)) != null

    fun displayImage(interfaceType: InterfaceType, imageName: String): Boolean = ok("DISPLAY_IMAGE", text(imageName)) != null

    fun keyboardStatus(
        interfaceType: InterfaceType,
        statusSettings: StatusSettings,
        backlightSettings: BacklightSettings
    ): Boolean = ok("KEYBOARD_STATUS", statusSettings, backlightSettings) != null

    fun batteryStatus(interfaceType: InterfaceType, intoSleep: Boolean): BatteryData? =
        ok("BATTERY", flag(intoSleep))?.let {
            BatteryData(it[2].toInt(), BatteryData.ChargingStatus.of(it[1].toInt()))
        }

    fun resetDevice(interfaceType: InterfaceType, resetDeviceType: ResetDeviceType): SoftwareInfo? =
        ok("RESET", resetDeviceType)?.let { SoftwareInfo(it[1], it[2], it[3], it[4], it[5]) }

    fun p2peStatus(interfaceType: InterfaceType): P2PEStatus? =
        ok("P2PE_STATUS")?.let { P2PEStatus(it[1] == "1", it[2] == "1", it[3] == "1") }

    fun p2peInit(interfaceType: InterfaceType): Result<Boolean, P2PEInitError> =
        if (ok("P2PE_INIT") != null) Result.Success(true) else Result.Error(P2PEInitError.RKI_FAILED)

    /** Imports (loads) the key files uploaded to the terminal into its encryption. */
    fun p2peImport(interfaceType: InterfaceType): Result<Boolean, P2PEInitError> =
        if (ok("P2PE_IMPORT") != null) Result.Success(true) else Result.Error(P2PEInitError.RKI_FAILED)

    /** The terminal's configuration files and their versions. */
    val configuration: HashMap<String, String>?
        get() = ok("CONFIG")?.let { answer ->
            HashMap(answer.drop(1).filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') })
        }

    fun systemClock(interfaceType: InterfaceType, date: Date): Boolean = ok("CLOCK_SET", date.time) != null

    fun systemClock(interfaceType: InterfaceType): Date? = ok("CLOCK_GET")?.let { Date(it[1].toLong()) }

    fun startContactlessTransaction(
        interfaceType: InterfaceType,
        transactionType: TransactionType,
        amount: Int,
        tipAmount: Int,
        cashbackAmount: Int,
        currencyCode: Int,
        floorLimitHex: String?,
        isTestMode: Boolean
    ): Result<ByteArray, TransactionResponse> =
        transaction("START_CONTACTLESS", transactionType, amount, tipAmount, cashbackAmount, currencyCode, floorLimitHex, flag(isTestMode))

    fun startTransaction(
        interfaceType: InterfaceType,
        transactionType: TransactionType,
        amount: Int,
        tipAmount: Int,
        cashbackAmount: Int,
        currencyCode: Int,
        floorLimitHex: String?,
        isOfflinePayment: Boolean,
        isTestMode: Boolean
    ): Result<ByteArray, TransactionResponse> =
        transaction("START_TRANSACTION", transactionType, amount, tipAmount, cashbackAmount, currencyCode, floorLimitHex, flag(isOfflinePayment), flag(isTestMode))

    fun continueTransaction(interfaceType: InterfaceType, tlv: TLVObject): Result<ByteArray, TransactionResponse> =
        transaction("CONTINUE_TRANSACTION", HexUtil.bytesToHexStrings(TLVParser.encode(listOf(tlv))))

    fun onlinePin(
        interfaceType: InterfaceType,
        amount: Int,
        tipAmount: Int,
        cashbackAmount: Int,
        currencyCode: Int,
        isTestMode: Boolean,
        maskedTrack2: TLVObject,
        applicationLabel: String
    ): Result<OnlinePinResult, OnlinePINError> {
        val answer = call("ONLINE_PIN", amount, tipAmount, cashbackAmount, currencyCode, flag(isTestMode), text(applicationLabel))
            ?: return Result.Error(OnlinePINError.INTERNAL_ERROR)
        if (answer[0] != "OK") return Result.Error(runCatching { OnlinePINError.valueOf(answer[1]) }.getOrDefault(OnlinePINError.INTERNAL_ERROR))
        val type = OnlinePinResultType.valueOf(answer[1])
        return Result.Success(
            OnlinePinResult(
                type,
                answer.getOrNull(2)?.takeIf { it != "-" }?.let { HexUtil.hexToBytes(it) },
                answer.getOrNull(3)?.takeIf { it != "-" }?.let { HexUtil.hexToBytes(it) }
            )
        )
    }

    fun getNumericData(
        interfaceType: InterfaceType,
        automaticEnter: Boolean,
        backlightOn: Boolean,
        firstLineIndex: Int,
        secondLineIndex: Int,
        thirdLineIndex: Int,
        numIntDigits: Int,
        numFracDigits: Int,
        numberToEdit: String?,
        amount: Int?,
        currencyCode: Int?,
        currencyExponent: Int?,
        amountLineIndex: Int?
    ): Result<String, GetNumericDataError> {
        val answer = call("NUMERIC", numIntDigits, numFracDigits, amount, currencyCode)
            ?: return Result.Error(GetNumericDataError.Timeout)
        return if (answer[0] == "OK") Result.Success(answer[1])
        else Result.Error(runCatching { GetNumericDataError.valueOf(answer[1]) }.getOrDefault(GetNumericDataError.InternalError))
    }

    /** Selects a file on the terminal; returns its size, or -1 on failure. */
    fun selectFile(interfaceType: InterfaceType, mode: SelectFileMode, fileName: String): Int =
        ok("SELECT_FILE", mode, text(fileName))?.get(1)?.toInt() ?: -1

    fun readBinary(interfaceType: InterfaceType, fileSize: Int, offset: Int, length: Int): BinaryResponse? =
        ok("READ_BINARY", offset, length)?.let { BinaryResponse(if (it.size > 1 && it[1] != "-") HexUtil.hexToBytes(it[1]) else ByteArray(0)) }

    fun streamBinary(
        interfaceType: InterfaceType,
        verify: Boolean,
        data: ByteArray,
        offset: Int,
        length: Int,
        timeout: Int
    ): Boolean = ok("STREAM_BINARY", HexUtil.bytesToHexStrings(data.copyOfRange(offset, offset + length))) != null
}
