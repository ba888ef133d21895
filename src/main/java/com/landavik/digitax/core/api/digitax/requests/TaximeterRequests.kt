/*
 * Declares each taximeter command as a small subclass of Request, with its request code, optional
 * response code and timing flags passed to the Request constructor, and its payload as constructor
 * properties. Options annotations set byte sizes, size limits or skip flags for individual
 * parameters. Some classes choose their response code from a constructor flag. The helper
 * functions at the end build ready-made SetPaymentMode requests.
 */
package com.landavik.digitax.core.api.digitax.requests

import com.landavik.digitax.core.api.digitax.client.Options
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.UInt8
import com.landavik.digitax.core.api.digitax.model.toByteArray
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.model.TaximeterLights

/**
 * A document that contains all the available commands for Digitax's API.
 */
object TaximeterRequests {
	class GetHardwareId : Request("5B", "B5")
	class GeneralInfo : Request("RG", "SG")

	class FindTrip(
		val quickSearch: Byte = 1,
		val numRecords: Byte = 1,
		val idFilter: UInt16,
		val day: Byte = 0,
		val month: Byte = 0,
		val year: Byte = 0,
		val hour: Byte = 0,
		val minute: Byte = 0,
	) : Request("B1", "B0")

	class Ping(val timeoutInSec: Byte = 10) : Request("G1")

	/**
	 * receiptCopiesToPrint is one byte: the card helper sends "1" and the cash helper sends "0".
	 */
	class SetPaymentMode(
		@Options(bytes = 1) val receiptCopiesToPrint: String,
		// "B" + card number + "D" + expire date for card payments
		@Options(maxBytes = 34) val data: String
	) : Request(requestCommand = "CC", optionalResponseTimeoutMs = 1000)

	/**
	 * waitForMeterChange chooses responseCommand: true gives "SM", false gives an empty string.
	 */
	class SetFixedPrice(
		@Options(maxBytes = 8) val amount: String,
		@Options(skip = true) val waitForMeterChange: Boolean = false,
	) : Request(
		requestCommand = "FF",
		waitForMeterStatusReady = true,
		responseCommand = if (waitForMeterChange) "SM" else "",
	)

	/**
	 * Uses the same waitForMeterChange rule as SetFixedPrice: true gives responseCommand "SM",
	 * otherwise an empty string.
	 */
	class SetTariff(
		val tariffNo: Byte,
		val amount: UInt32,
		@Options(skip = true) val waitForMeterChange: Boolean = false,
	) : Request(
		requestCommand = "BT",
		waitForMeterStatusReady = true,
		responseCommand = if (waitForMeterChange) "SM" else "",
	)

	/**
	 * amount is declared as a UInt32 but is annotated with a three-byte size.
	 */
	class SetExtra(
		@Options(bytes = 3) val amount: UInt32,
		val index: Byte,
	) : Request("EX")

	class SetTips(val amount: UInt32) : Request("TI")
	class SetTariffOffset(val offset: Byte) : Request("OB")

	class CloseShift : Request(
		requestCommand = "CS",
		optionalResponse = true,
		blockRequestQueueMs = 2000,
		waitForPrinterReady = true
	)

	class LastCompletedTripDetails : Request(requestCommand = "RT", responseCommand = "ST")
	/**
	 * Sends the same "RT" code as LastCompletedTripDetails but expects "V1" instead of "ST", and
	 * adds a version byte that defaults to 3.
	 */
	class LastCompletedTripDetailsEx(val version: UInt8 = 3.toUInt8()) : Request(requestCommand = "RT", responseCommand = "V1")
	class LastClosedShift : Request("RS", responseCommand = "SS")
	class MeterStat : Request("RM", "SM")

	class PrintLastTripTicket : Request(requestCommand = "P2", waitForPrinterReady = true)
	class OpenShift(@Options(maxBytes = 8) val driverNo: String) : Request("OT", waitForMeterStatusReady = true)
	class OpenedShiftDetail : Request(requestCommand = "XS", responseCommand = "ID", optionalResponse = true)
	class AskTariffQuestion(
		val blockNumber: UInt16,
		val questionNumber: UInt16
	) : Request("GQ", "TQ")

	class GetCurrentFare : Request(requestCommand = "DF", responseCommand = "MF")

	/**
	 * Only key is a property; the other parameters are plain arguments passed straight to Request,
	 * so each caller sets the response and wait behaviour for each key press.
	 */
	class KeyboardPressKey(
		val key: Byte,
		@Options(skip = true) responseCommand: String = "",
		@Options(skip = true) optionalResponse: Boolean = false,
		@Options(skip = true) blockRequestQueueMs: Long = 0,
		@Options(skip = true) waitForPrinterReady: Boolean = false,
		waitForMeterStatusReady: Boolean = false,
	) : Request(
		requestCommand = "KP",
		responseCommand = responseCommand,
		optionalResponse = optionalResponse,
		blockRequestQueueMs = blockRequestQueueMs,
		waitForPrinterReady = waitForPrinterReady,
		waitForMeterStatusReady = waitForMeterStatusReady
	)

	class GetPrinterStatus : Request("RP", "XRP")

	class PrinterPrepare(
		val copies: Byte = 1,
		val waitTime: Byte = 20,
		@Options(maxBytes = 2048) val data: ByteArray,
	) : Request("SD")

	class PrinterPrint : Request(
		requestCommand = "SP",
		waitForPrinterReady = true
	)

	class PrinterSpoolerReset : Request("SR")

	/**
	 * Shares the "RB" code with MeterStatusDetails; expectResponse true gives responseCommand
	 * "SB", false gives an empty string.
	 */
	class MeterStatExtended(@Options(skip = true) expectResponse: Boolean = true) :
		Request(requestCommand = "RB", responseCommand = if (expectResponse) "SB" else "")

	/**
	 * Sends the same "RB" code as MeterStatExtended, with a one-byte value that defaults to 3, and
	 * expects "SN" instead of "SB".
	 */
	class MeterStatusDetails(@Options(bytes = 1) val uInt8: UInt8 = UInt8(3)) : Request(requestCommand = "RB", responseCommand = "SN")

	class FullShiftDetail(val data: Byte) : Request(requestCommand = "RF", responseCommand = "SF")

	class KeyboardEnable : Request("LM")

	class KeyboardDisable(val timeoutInSec: Byte) : Request("LN")

	class GetLastCreditCard : Request(requestCommand = "RC", responseCommand = "SC")

	class KeyboardSetEchoStateOn : Request("KE")
	class KeyboardSetEchoStateOff : Request("KO")
	class KeyboardRefreshDisabled : Request("WD")

	/**
	 * The queue block is derived from the timeout, so the default 30 seconds gives
	 * blockRequestQueueMs 30 * 1000 = 30000.
	 */
	class AskApproval(val timeoutInSec: UInt8 = 30.toUInt8()) : Request(
		requestCommand = "YN",
		responseCommand = "XYN",
		optionalResponse = true,
		blockRequestQueueMs = timeoutInSec.toLong() * 1000,
	)

	class CancelTrip : Request("SL")

	class OpenShiftOrCloseShift(@Options(maxBytes = 8) val driverNo: String) : Request(
		requestCommand = "OS", responseCommand = "ID"
	)


	/**
	 * The companion constants are Int values that match possible control bytes; the default
	 * control of 0 equals OFF.
	 */
	class TurnOffTaximeter(@Options(bytes = 1) val control: UInt8 = 0.toUInt8()) : Request("OF") {
		companion object {
			const val OFF           = 0
			const val IDLE_ON       = 1
			const val IDLE_OFF      = 2
			const val OFF_SERIAL    = 3
		}
	}

	/**
	 * functionIndex takes the byte from DeviceFunction.toByte().
	 */
	class SelectFunction(val functionIndex: Byte) : Request("TS") {
		enum class DeviceFunction {
			StartShift,
			EndShift,
			ReadCard,
			ESeal,
			Tariffs,
			Pause;

			/**
			 * The codes are not ordinal + 1: ReadCard is the third constant but maps to 4, and no
			 * constant maps to 3. Use toByte(), not ordinal, to build functionIndex.
			 */
			fun toByte(): Byte {
				return when (this) {
					StartShift -> 1
					EndShift -> 2
					ReadCard -> 4
					ESeal -> 5
					Tariffs -> 6
					Pause -> 7
				}.toByte()
			}
		}
	}

	class VirtualKeystroke(val keyType: UInt8) : Request("VK", "VK")

	class GetOdometer(val reset: UInt8) : Request(
		requestCommand = "OQ", responseCommand = "RQ",
	)

	/**
	 * lightControl is annotated as two bytes.
	 */
	class SetLights(@Options(bytes = 2) val lightControl: ByteArray) : Request(requestCommand = "TL") {
		/**
		 * Builds the two-byte payload from TaximeterLights.toByteArray().
		 */
		constructor(taximeterLights: TaximeterLights) : this(taximeterLights.toByteArray())
	}

	/**
	 * Adds the "B" and "D" markers around the card number and expiry date. Because data has
	 * maxBytes 34, the two markers leave 32 bytes for the card number and expiry date together.
	 */
	fun setPaymentModeCreditCard(cardNumber: String, expireDate: String): Request {
		return SetPaymentMode( "1", "B" + cardNumber + "D" + expireDate);
	}

	/**
	 * Returns the concrete SetPaymentMode type instead of Request, with zero receipt copies and a
	 * fixed data string.
	 */
	fun setPaymentModeCreditCardNor(): TaximeterRequests.SetPaymentMode {
		return SetPaymentMode("0", "B4761739090000211D1224")
	}

	/**
	 * Passes "0" both as the receipt copy count and as the data.
	 */
	fun setPaymentModeCash(): Request {
		return  SetPaymentMode("0", "0")
	}
}
