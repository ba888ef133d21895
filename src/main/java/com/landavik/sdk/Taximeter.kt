package com.landavik.sdk

import android.content.Context
import com.landavik.digitax.core.DigitaxApiEnvironment
import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.UpdateMethod
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.misc.Box
import com.landavik.digitax.core.misc.LoggerRecord
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.model.TaximeterStatusRecord
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.service.PrinterService
import com.landavik.digitax.core.service.ShiftService
import com.landavik.digitax.core.service.TripService
import com.landavik.digitax.core.service.VehicleService
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A taximeter instance represents a connection to a given taximeter.
 */
interface Taximeter : TaximeterConfig {

    /**
     * Thrown when any exception occur during [start] or [startWith] api calls.
     *
     * * [ConnectException.BluetoothNotEnabled] means the bluetooth device on the phone is disabled.
     *
     * * [ConnectException.PermissionFailed] means bluetooth permissions are not granted.
     *
     * * [ConnectException.ConnectFailed] means the connection to the taximeter could not be established.
     *
     * * [ConnectException.InitFailed] means the taximeter core init has failed.
     */
    sealed class ConnectException private constructor(msg: String, reason: Throwable? = null) : Exception(msg, reason) {
        /**
         * Constructor is private, so the nested classes here are the only subclasses, and a `when`
         * over them can be exhaustive. The list above leaves out BleNotSupported, NotBonded and
         * PrinterOffline.
         */
        class PermissionFailed(reason: Throwable? = null) : ConnectException("Missing bluetooth permissions", reason)
        class BluetoothNotEnabled: ConnectException("Bluetooth device is not enabled")
        class BleNotSupported: ConnectException("Ble is not supported")
        class NotBonded: ConnectException("Bluetooth device is not paired")
        /**
         * A null msg falls back to "Failed to connect".
         */
        class ConnectFailed(msg: String? = null, reason: Throwable? = null): ConnectException(msg ?: "Failed to connect", reason)
        class InitFailed(reason: Throwable): ConnectException("Taximeter core init failed", reason)
        class PrinterOffline : ConnectException("Taximeter Printer is offline")
    }

    /**
     * Current connection state. It can change while the taximeter stays started.
     */
    val connectionState: StateFlow<ConnectionState>

    /**
     * Latest update of taximeter information
     */
    val taximeterInformationState: StateFlow<TaximeterInformation?>

    /**
     * Whether the taximeter is initialized
     */
    val isStarted: Boolean

    /**
     * Connection and initialization can diverge, so isStarted is the check to use.
     */
    @Deprecated("isConnected is confusing because the connection can change while the taximeter is still initialized, instead use isStarted to check if taximeter is initialized.", ReplaceWith("isStarted"))
    val isConnected: Boolean

    /**
     * [DigitaxApiEnvironment] used internally by DigitaxSdk
     */
    var apiEnvironment: DigitaxApiEnvironment

    /**
     * Redeclared from TaximeterConfig as mutable, so it can be changed on a live instance.
     */
    override var meterUpdateIntervalMs: Long

    override var meterUpdateMethod: UpdateMethod

    /**
     * Used to switch rest api environment
     * @param baseUrl - custom base url for rest api
     * @param apiKey - custom api key for rest api
     */
    fun setCustomApiEnvironment(baseUrl: String? = null, apiKey: String? = null)

    /**
     * Initialize and try to connect with taximeter.
     *
     * @param deviceAddress - MAC address of taximeter
     */
    suspend fun start(applicationContext: Context, deviceAddress: String)

    @Throws(
        ConnectException.ConnectFailed::class,
        ConnectException.InitFailed::class,
        ConnectException.PermissionFailed::class,
        ConnectException.PrinterOffline::class
    )
    suspend fun startWith(applicationContext: Context, conn: TaximeterConnection)

    @Throws(VehicleService.VehicleException::class)
    suspend fun turnOffTaximeter()

    /**
     * By default the taximeter is left on. Pass true to also turn it off.
     */
    suspend fun stop(taximeterOff: Boolean = false)

    val logs: SharedFlow<LoggerRecord>

    @Deprecated("Replaced in favour of StateFlow use connectedState")
    val connectedChannel: ReceiveChannel<Boolean>

    @Deprecated("Replaced in favour of StateFlow use connectedState")
    val healthChannel: ReceiveChannel<TaximeterHealth?>

    @Deprecated("Replaced in favour of StateFlow use activeTripState")
    val activeTripChannel: ReceiveChannel<ActiveTrip?>

    @Deprecated("Replaced in favour of StateFlow use activeShiftState")
    val activeShiftChannel: ReceiveChannel<Shift?>

    val alarmFlow: StateFlow<Boolean>
    /**
     * The trip is wrapped in a Box, so collectors must unwrap it and treat a null content as no
     * active trip.
     */
    val activeTripState: StateFlow<Box<ActiveTrip?>>
    val activeShiftState: StateFlow<Box<Shift?>>
    val keyboardFlow: SharedFlow<DeviceKey>

    @get:Throws(TaximeterException.NotDigitax::class)
    val digitaxExtension: DigitaxTaximeterExtension

    val flags: Flags

    class Flags(
        val emptyShifts: Boolean
    )

    /** FIRMWARE */

    suspend fun getFirmware(useCache: Boolean = true): DigitaxVersion

    /** SHIFTS */

    /**
     * Opens a new shift for the given car and driver.
     */
    @Throws(TaximeterException::class, ShiftService.OpenShiftException::class)
    suspend fun openShift(carID: Int, driverID: Int): Shift
    /**
     * Failure can surface when this is called, before collection. Progress arrives only while the
     * returned Flow is collected.
     */
    @Throws(ShiftService.EmptyShiftsException::class)
    suspend fun emptyShifts(): Flow<EmptyShiftProgress>
    @Throws(TaximeterException::class, ShiftService.CloseShiftException::class)
    suspend fun closeShift(breakTimeMinutes: Int): Shift
    suspend fun getActiveShift(): Shift?
    @Throws(PrinterService.PrinterException::class)
    suspend fun printTwoDayShifts()
    @Throws(PrinterService.PrinterException::class)
    suspend fun printLastClosedShift()


    /** TRIPS */

    /**
     *  Sets the booking id of the active trip
     */
    @Throws(TripService.ActiveTripAttributeException::class)
    suspend fun setBookingID(bookingID: UInt)
    /**
     * initialPrice has no default, so callers must pass null explicitly to start without one.
     */
    @Throws(TripService.StartTripException::class)
    suspend fun startTrip(tariff: Tariff, initialPrice: Price?): ActiveTrip
    /**
     * fixedPrice defaults to null, changing only the tariff.
     */
    @Throws(TripService.ActiveTripAttributeException::class)
    suspend fun changeTariff(tariff: Tariff, fixedPrice: Price? = null)
    @Throws(TripService.ActiveTripAttributeException::class)
    suspend fun resumeTrip()
    @Throws(TripService.ActiveTripAttributeException::class)
    suspend fun stopTrip(): Meter
    @Throws(TripService.EndTripException::class)
    suspend fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean = false)

    /**
     * Use endTripWithReceipt when receipt data is also needed. It ends the trip the same way.
     */
    @Throws(TripService.EndTripException::class)
    suspend fun endTrip(payment: Payment): EndedTrip
    /**
     * Same as [endTrip] but also returns an object containing all necessary receipt data.
     */
    suspend fun endTripWithReceipt(payment: Payment): PaymentReceipt

    /**
     * Same as [partPayment] but also returns an object containing all necessary receipt data.
     */
    suspend fun partPaymentWithReceipt(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): PaymentReceipt

    /** PRINTING */

    @Throws(PrinterService.PrinterException::class)
    suspend fun print(content: PrintContent)
    /**
     * Printing calls throw PrinterException, as declared here, rather than ConnectException.
     */
    @Throws(PrinterService.PrinterException::class)
    suspend fun printPoliceReport()
    @Throws(PrinterService.PrinterException::class)
    suspend fun printLastTripReceipt()
    @Throws(PrinterService.PrinterException::class)
    suspend fun printLastSixReceipts()

    /** GETTERS */
    suspend fun getActiveTrip(): ActiveTrip?

    @Throws(VehicleService.VehicleException::class)
    suspend fun taximeterInformation(): TaximeterInformation

    /**
     * Reads a cached record by default. Pass useCache = false to query the taximeter.
     */
    suspend fun getTaximeterStatusRecord(useCache: Boolean = true): TaximeterStatusRecord

    suspend fun getTime(): String
    /**
     * Both flags default to true: a detailed meter, possibly served from cache.
     */
    suspend fun getMeter(detailed: Boolean = true, useCache: Boolean = true): Meter
    suspend fun getTotalFare(): Price

    /** MANIPULATION */

    @Throws(VehicleService.VehicleException::class)
    suspend fun setLights(lights: TaximeterLights)

    /**
     * Unlike setLights, no exception is declared here for Java callers.
     */
    suspend fun setLightControl(lightControl: LightsControl)

    /**
     * Options for the physical keyboard of the taximeter.
     */
    suspend fun keyboardOptions(enabled: Boolean, echoKeys: Boolean, keyboardDisabledTimeout: Int = 0)

    /**
     * Add additional items to be displayed on taximeter
     */
    @Throws(TripService.ActiveTripAttributeException::class)
    suspend fun setExtrasOnDisplay(extras: List<ExtraItem>)
}
