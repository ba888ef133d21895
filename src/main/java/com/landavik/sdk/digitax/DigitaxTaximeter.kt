/*
 * Implements the Taximeter interface on top of a TaximeterCore. start or startWith builds a
 * protocol, a request/response dispatcher and a client, either over a Bluetooth device or over a
 * connection the caller supplies. init then hands the client to the core and launches collectors
 * that copy core state into the public flows. Most operations switch to Dispatchers.IO and
 * delegate to a shift, trip, printer or vehicle service, or to the API object, all reached through
 * the core and failing with NotConnected when absent. disconnect resets the core, cancels the
 * collectors and restores the public state flows to their empty values.
 */
package com.landavik.sdk.digitax

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Log

import com.landavik.digitax.core.CoreKoinDependencies
import com.landavik.digitax.core.DigitaxApiEnvironment
import com.landavik.digitax.core.DigitaxTaximeterCoreServices
import com.landavik.digitax.core.TaximeterConnection
import com.landavik.digitax.core.TaximeterCore
import com.landavik.digitax.core.TaximeterCoreServices
import com.landavik.digitax.core.UpdateMethod
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxTaximeterAPI
import com.landavik.digitax.core.api.digitax.SelectableDigitaxApiConfig
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxEncoding
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.Protocol
import com.landavik.digitax.core.api.digitax.client.RequestResponseDispatcher
import com.landavik.digitax.core.api.digitax.client.simple.DefaultProtocol
import com.landavik.digitax.core.api.digitax.client.simple.DefaultTaximeterClient
import com.landavik.digitax.core.api.digitax.client.simple.MessageFactory
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.misc.Box
import com.landavik.digitax.core.misc.Logger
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
import com.landavik.sdk.AndroidFilteredLogger
import com.landavik.sdk.AndroidTaximeterConnection
import com.landavik.sdk.DigitaxTaximeterExtension
import com.landavik.sdk.DigitaxTaximeterExtensionImpl
import com.landavik.sdk.Taximeter
import com.landavik.sdk.TaximeterException
import com.landavik.sdk.TaximeterHealth
import com.landavik.sdk.ble.BleProtocol

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The constructor key and development flag feed _digitaxConfig, and the flag is also handed to
 * each extension object that digitaxExtension builds.
 */
class DigitaxTaximeter(
    internal val digitaxShiftAPIKey: String,
    internal val isDevelopmentBuild: Boolean
) : Taximeter {
    /**
     * The taximeterCore getter turns a null _taximeterCore into NotConnected, so every member that
     * goes through it fails with that exception instead of a null check.
     */
    private var _taximeterCore: TaximeterCore? = TaximeterCore()
    private val taximeterCore get() =
        _taximeterCore ?:
        throw TaximeterException.NotConnected()

    override var meterUpdateMethod: UpdateMethod = UpdateMethod.Simple
    override var meterUpdateIntervalMs: Long = 2000
    /**
     * TaximeterLogger reads this on every log call, so changing it takes effect immediately for
     * lines tagged Protocol.
     */
    override var logProtocol: Boolean = false

    /**
     * Holds the collectors launched by init; a successful init sets it, while a failed init and
     * disconnect both cancel it and set it back to null.
     */
    private var connectionScope: CoroutineScope? = null

    /**
     * Internal and mutable so that other code in the module can write it, while the public view is
     * read-only; disconnect sets it back to false.
     */
    internal val _alarmFlow = MutableStateFlow(false)
    override val alarmFlow: StateFlow<Boolean>
        get() = _alarmFlow.asStateFlow()

    /**
     * tryEmit succeeds without suspending while fewer than 500 records are pending for the slowest
     * subscriber; past that it returns false and the record is not delivered. With no subscriber,
     * records are not kept because replay is zero.
     */
    private val _logs = MutableSharedFlow<LoggerRecord>(
        extraBufferCapacity = 500
    )
    override val logs = _logs.asSharedFlow()

    /**
     * Receives this instance so that it can read logProtocol and emit into _logs.
     */
    internal val taximeterLog = TaximeterLogger(this)

    /**
     * These are the tags ignored by the Android logger, which only takes effect while
     * useLegacyLogger is true.
     */
    override val logFilter: List<String>
        get() = taximeterLog.logFilter

    override var useLegacyLogger: Boolean
        get() = taximeterLog.useLegacyLogger
        set(value) {
            taximeterLog.useLegacyLogger = value
        }

    /**
     * Both accessors go straight to _digitaxConfig, so the selected environment lives in that
     * config object and not in this class.
     */
    override var apiEnvironment: DigitaxApiEnvironment
        get() = _digitaxConfig.selected
        set(value) {
            _digitaxConfig.selected = value
        }

    /**
     * A null argument leaves the current custom value untouched, so the base URL and the key can
     * be set in separate calls. This only edits customConfig; it does not make the custom
     * environment the selected apiEnvironment.
     */
    override fun setCustomApiEnvironment(baseUrl: String?, apiKey: String?) {
        if (baseUrl != null) {
            _digitaxConfig.customConfig.baseUrl = baseUrl
        }
        if (apiKey != null) {
            _digitaxConfig.customConfig.apiKey = apiKey
        }
    }

    /**
     * Follows whatever ConnectionState was last copied into _connectionState, including the fresh
     * default that disconnect installs.
     */
    override val isStarted: Boolean
        get() = connectionState.value.isStarted

    @Deprecated(
        "isConnected is confusing because the connection can change while the taximeter is still initialized, instead use isStarted to check if taximeter is initialized.",
        ReplaceWith("isStarted")
    )
    override val isConnected: Boolean
        get() = connectionState.value.isStarted

    /**
     * Updated by the connection watcher that init starts, and replaced with a new
     * ConnectionState() by disconnect.
     */
    internal val _connectionState = MutableStateFlow(ConnectionState())
    override val connectionState = _connectionState.asStateFlow()

    /**
     * disconnect replaces the shift and trip state with new empty Box() instances, and the
     * information state with null.
     */
    internal val _activeShiftState = MutableStateFlow(Box<Shift?>())
    override val activeShiftState: StateFlow<Box<Shift?>>
        get() = _activeShiftState.asStateFlow()
    internal val _activeTripState = MutableStateFlow(Box<ActiveTrip?>())
    override val activeTripState: StateFlow<Box<ActiveTrip?>>
        get() = _activeTripState.asStateFlow()
    internal val _taximeterInformationState = MutableStateFlow<TaximeterInformation?>(null)
    override val taximeterInformationState: StateFlow<TaximeterInformation?>
        get() = _taximeterInformationState.asStateFlow()
    /**
     * One buffered slot with DROP_OLDEST means emitting never suspends, and a slow collector only
     * sees the most recent key press.
     */
    internal val _keyboardFlow = MutableSharedFlow<DeviceKey>(
        extraBufferCapacity = 1,
        onBufferOverflow =  BufferOverflow.DROP_OLDEST
    )
    override val keyboardFlow: SharedFlow<DeviceKey>
        get() = _keyboardFlow.asSharedFlow()

    /**
     * The calling coroutine waits until the updater's run() returns, and the updater runs on
     * Dispatchers.IO.
     */
    override suspend fun keyboardOptions(enabled: Boolean, echoKeys: Boolean, keyboardDisabledTimeout: Int) {
        withContext(Dispatchers.IO) {
            KeyboardOptionsUpdater(this@DigitaxTaximeter, enabled, keyboardDisabledTimeout, echoKeys).run()
        }
    }

    /**
     * On a conflated broadcast channel only the latest value is kept, and a new subscriber starts
     * from it. Each read of the public property opens a new subscription, so callers should read
     * it once and keep the channel.
     */
    internal val _activeShiftChannel = BroadcastChannel<Shift?>(Channel.CONFLATED)
    override val activeShiftChannel: ReceiveChannel<Shift?>
        get() = _activeShiftChannel.openSubscription()
    internal val _activeTripChannel = BroadcastChannel<ActiveTrip?>(Channel.CONFLATED)
    override val activeTripChannel: ReceiveChannel<ActiveTrip?>
        get() = _activeTripChannel.openSubscription()
    internal val _healthChannel = BroadcastChannel<TaximeterHealth?>(Channel.CONFLATED) // null when not connected
    override val healthChannel: ReceiveChannel<TaximeterHealth?>
        get() = _healthChannel.openSubscription()
    internal val _connectedChannel = BroadcastChannel<Boolean>(Channel.CONFLATED)
    override val connectedChannel: ReceiveChannel<Boolean>
        get() = _connectedChannel.openSubscription()

    internal val _digitaxConfig = SelectableDigitaxApiConfig("sdk-1.7.0", digitaxShiftAPIKey, isDevelopmentBuild)

    init {
        // initialize some default or empty values for the channels
        _healthChannel.trySendBlocking(null)
        // Conflated channels accept every send at once, so neither seeding call waits. Subscribers
        // first see null health and false until newer values are sent.
        _connectedChannel.trySend(false)
    }

    /**
     * Throws NotConnected both when the core is missing and when it holds no API object, so every
     * direct API call below fails the same way before start.
     */
    internal val taximeterAPI: DigitaxTaximeterAPI
        get() = taximeterCore.api ?: throw TaximeterException.NotConnected()

    @Throws(TaximeterException::class)
    private fun requireServices(): TaximeterCoreServices =
        taximeterCore.services ?: throw TaximeterException.NotConnected()

    /**
     * Unlike requireServices, missing Digitax services throw NotDigitax. This lets callers tell a
     * connected core without those services apart from no connection at all.
     */
    @Throws(TaximeterException::class)
    private fun requireDigitaxServices(): DigitaxTaximeterCoreServices =
        taximeterCore.digitaxServices ?: throw TaximeterException.NotDigitax()

    /**
     * Each service getter goes through requireServices on every access, so it always uses the
     * core's current services and throws once they are gone, instead of keeping an old reference.
     */
    internal val shiftService: ShiftService
        get() = requireServices().shift

    internal val tripService: TripService
        get() = requireServices().trip

    internal val printerService: PrinterService
        @Throws(TaximeterException::class)
        get() = requireServices().printer

    internal val vehicleService: VehicleService
        get() = requireServices().vehicle

    /**
     * Built from the API's supported features on each read, so reading it before start throws
     * NotConnected.
     */
    override val flags: Taximeter.Flags
        get() = Taximeter.Flags(taximeterAPI.supportedFeatures.emptyShifts)

    // Runtime permission needed for Bluetooth access on the running API level
    private val requiredPermissions: String
        get() = when {
            // Branches are checked from the newest level down. For example, SDK 30 matches the
            // second branch, and SDK 28 falls through to the else branch.
            Build.VERSION.SDK_INT >= 31 -> "android.permission.BLUETOOTH_CONNECT"
            Build.VERSION.SDK_INT >= 29 -> "android.permission.ACCESS_FINE_LOCATION"
            else -> "android.permission.ACCESS_COARSE_LOCATION"
        }

    @Throws(Taximeter.ConnectException.BluetoothNotEnabled::class)
    private suspend fun getDevice(applicationContext: Context, deviceAddress: String): BluetoothDevice? {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and start wraps
        // that as ConnectFailed.
        val adapter = (applicationContext.getSystemService(BluetoothManager::class.java) as BluetoothManager).adapter
        if (!adapter.isEnabled) {
            throw Taximeter.ConnectException.BluetoothNotEnabled()
        }
        return adapter.getRemoteDevice(deviceAddress)
    }

    @Throws(Taximeter.ConnectException.InitFailed::class, Taximeter.ConnectException.PrinterOffline::class)
    internal suspend fun init(taximeterClient: DigitaxTaximeterClient) {
        val coreDependencies = DigitaxCoreDependencies(this)
        // The scope has its own Job, so cancelling it stops only these collectors and not the
        // core's session scope.
        val scope = CoroutineScope(Job() + Dispatchers.IO)
        connectionScope = scope
        // The PrinterOffline catch must come before the general Exception catch, since it is also
        // an Exception. In both paths the new scope is cancelled and cleared before the mapped
        // ConnectException is thrown.
        try {
            taximeterCore.init(coreDependencies, taximeterClient)
        } catch (e: TaximeterAPIException.PrinterOffline) {
            scope.cancel()
            connectionScope = null
            throw Taximeter.ConnectException.PrinterOffline()
        } catch (e: Exception) {
            scope.cancel()
            connectionScope = null
            throw Taximeter.ConnectException.InitFailed(e)
        }
        // Collectors start only after init succeeded. Each copies a core flow into the public
        // state. Sends to the conflated channels never suspend, so a slow subscriber cannot stall
        // the state updates.
        // Started undispatched, so the connection state is copied before init returns: callers
        // read isStarted right after start().
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ConnectionStateWatcher(this@DigitaxTaximeter).run()
        }
        scope.launch {
            collectActiveShiftState()
        }
        scope.launch {
            collectActiveTripState()
        }
        scope.launch {
            TaximeterInformationWatcher(this@DigitaxTaximeter).run()
        }
        scope.launch {
            collectKeyboardFlow()
        }
        scope.launch {
            collectAlarmFlow()
        }
    }

    override suspend fun start(applicationContext: Context, deviceAddress: String) {
        try {
            val messageFactory = MessageFactory()
            val device = getDevice(applicationContext, deviceAddress)
            // The protocol is chosen by the device's reported type. Classic and dual-mode devices
            // use DefaultProtocol over an AndroidTaximeterConnection, and LE devices use
            // BleProtocol. An unknown type becomes NotBonded when the device has no bond, and
            // ConnectFailed otherwise. For example, a dual-mode device takes the DefaultProtocol
            // branch.
            val protocol: Protocol = when (device?.type) {
                BluetoothDevice.DEVICE_TYPE_UNKNOWN -> {
                    if (device!!.bondState == BluetoothDevice.BOND_NONE) {
                        throw Taximeter.ConnectException.NotBonded()
                    }
                    throw Taximeter.ConnectException.ConnectFailed("Unknown bluetooth device type.")
                }
                BluetoothDevice.DEVICE_TYPE_CLASSIC, BluetoothDevice.DEVICE_TYPE_DUAL -> {
                    Log.d("DigitaxTaximeter", "Device: DEVICE_TYPE_CLASSIC")
                    DefaultProtocol(AndroidTaximeterConnection(device!!), DigitaxEncoding(), messageFactory)
                }
                BluetoothDevice.DEVICE_TYPE_LE -> {
                    try {
                        Log.d("DigitaxTaximeter", "Device: DEVICE_TYPE_LE")
                        // NoClassDefFoundError is an Error, not an Exception, so the outer handler
                        // would let it through unchanged; catching it here reports it as
                        // BleNotSupported.
                        BleProtocol(applicationContext, device!!)
                    } catch (e: NoClassDefFoundError) {
                        throw Taximeter.ConnectException.BleNotSupported()
                    }
                }
                null -> throw Taximeter.ConnectException.ConnectFailed("Could not get BluetoothDevice: $deviceAddress")
                else -> throw Taximeter.ConnectException.ConnectFailed("Bluetooth device type not supported: ${device!!.type}")
            }
            // The dispatcher and client run in the core's session scope, not in connectionScope,
            // so disconnect cancelling the collectors does not cancel them directly.
            val dispatcher = RequestResponseDispatcher(
                RequestResponseDispatcher.DelegateImpl(protocol),
                taximeterCore.taximeterSessionScope
            )
            val client = DefaultTaximeterClient(protocol, dispatcher, messageFactory, taximeterCore.taximeterSessionScope)
            init(client)
        } catch (e: SecurityException) {
            throw Taximeter.ConnectException.PermissionFailed(e)
        } catch (e: Exception) {
            // ConnectException subtypes raised above or by init are rethrown as they are, and only
            // other exceptions are wrapped as ConnectFailed. A SecurityException, such as a
            // missing Bluetooth permission, is caught first and becomes PermissionFailed.
            if (e is Taximeter.ConnectException) {
                throw e
            }
            throw Taximeter.ConnectException.ConnectFailed(reason = e)
        }
    }

    @Throws(
        Taximeter.ConnectException.ConnectFailed::class,
        Taximeter.ConnectException.InitFailed::class,
        Taximeter.ConnectException.PermissionFailed::class,
        Taximeter.ConnectException.PrinterOffline::class
    )
    /**
     * Uses the same pipeline as start, but over a connection the caller supplies. It always uses
     * DefaultProtocol and does no Bluetooth lookup, so applicationContext is not used here.
     */
    override suspend fun startWith(applicationContext: Context, conn: TaximeterConnection) {
        try {
            val messageFactory = MessageFactory()
            val protocol = DefaultProtocol(conn, DigitaxEncoding(), messageFactory)
            val dispatcher = RequestResponseDispatcher(
                RequestResponseDispatcher.DelegateImpl(protocol),
                taximeterCore.taximeterSessionScope
            )
            val client = DefaultTaximeterClient(protocol, dispatcher, messageFactory, taximeterCore.taximeterSessionScope)
            init(client)
        } catch (e: SecurityException) {
            throw Taximeter.ConnectException.PermissionFailed(e)
        } catch (e: Exception) {
            if (e is Taximeter.ConnectException) {
                throw e
            }
            throw Taximeter.ConnectException.ConnectFailed(reason = e)
        }
    }

    /**
     * With taximeterOff true, the turn-off command is sent and the method waits 1000 ms before
     * disconnecting. turnOff throws NotConnected when there is no API, so stop(true) fails there,
     * whereas stop(false) goes straight to disconnect.
     */
    override suspend fun stop(taximeterOff: Boolean) {
        if (taximeterOff) {
            taximeterAPI.turnOff()
            delay(1000)
        }
        disconnect()
    }

    /**
     * The order is: reset the core, cancel the collectors, then clear the state flows. If reset
     * throws, the later steps do not run. The broadcast channels are not touched, so their
     * subscribers keep the last value sent.
     */
    @Throws(IOException::class)
    internal suspend fun disconnect() {
        taximeterCore.reset()
        connectionScope?.cancel()
        connectionScope = null
        _alarmFlow.update { false }
        _connectionState.update { ConnectionState() }
        _activeShiftState.update { Box() }
        _activeTripState.update { Box() }
        _taximeterInformationState.update { null }
    }

    /**
     * Builds a new extension on every read. taximeterAPI is read first, so with no API the error
     * is NotConnected, and with an API but no Digitax services it is NotDigitax.
     */
    override val digitaxExtension: DigitaxTaximeterExtension
        @Throws(TaximeterException::class)
        get() {
            val api = taximeterAPI
            return DigitaxTaximeterExtensionImpl(requireDigitaxServices(), api, isDevelopmentBuild)
        }

    /**
     * The operations below share one shape: switch to Dispatchers.IO and delegate to a service or
     * the API. Getters throw NotConnected when nothing is started, and service exceptions pass
     * through unchanged.
     */
    override suspend fun openShift(carID: Int, driverID: Int): Shift = withContext(Dispatchers.IO) {
        shiftService.openShift(carID, driverID)
    }

    override suspend fun closeShift(breakTimeMinutes: Int): Shift = withContext(Dispatchers.IO) {
        shiftService.closeShift(breakTimeMinutes)
    }

    override suspend fun getActiveShift(): Shift? = withContext(Dispatchers.IO) {
        shiftService.getActiveShift()
    }

    @Throws(UnsupportedOperationException::class)
    override suspend fun emptyShifts(): Flow<EmptyShiftProgress> = withContext(Dispatchers.IO) {
        shiftService.emptyShifts()
    }

    @Throws(TripService.StartTripException::class)
    override suspend fun startTrip(tariff: Tariff, initialPrice: Price?): ActiveTrip = withContext(Dispatchers.IO) {
        tripService.startTrip(tariff, initialPrice)
    }

    override suspend fun stopTrip(): Meter = withContext(Dispatchers.IO) {
        tripService.stopTrip()
    }

    override suspend fun resumeTrip() {
        withContext(Dispatchers.IO) {
            tripService.resumeTrip()
        }
    }

    override suspend fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean) {
        withContext(Dispatchers.IO) {
            tripService.partPayment(payment, amountPrice, stopTaximeterAfterPayment)
        }
    }

    override suspend fun endTrip(payment: Payment): EndedTrip = withContext(Dispatchers.IO) {
        tripService.endTrip(payment)
    }

    override suspend fun partPaymentWithReceipt(
        payment: Payment,
        amountPrice: Price,
        stopTaximeterAfterPayment: Boolean
    ): PaymentReceipt = withContext(Dispatchers.IO) {
        tripService.partPaymentWithReceipt(payment, amountPrice, stopTaximeterAfterPayment)
    }

    override suspend fun endTripWithReceipt(payment: Payment): PaymentReceipt = withContext(Dispatchers.IO) {
        tripService.endTripWithReceipt(payment)
    }

    override suspend fun getActiveTrip(): ActiveTrip? = withContext(Dispatchers.IO) {
        tripService.getActiveTrip()
    }

    override suspend fun changeTariff(tariff: Tariff, fixedPrice: Price?) {
        withContext(Dispatchers.IO) {
            tripService.changeTariff(tariff, fixedPrice)
        }
    }

    @Throws(TripService.ActiveTripAttributeException::class)
    override suspend fun setBookingID(bookingID: UInt) {
        withContext(Dispatchers.IO) {
            tripService.setBookingID(bookingID)
        }
    }

    override suspend fun setExtrasOnDisplay(extras: List<ExtraItem>) {
        withContext(Dispatchers.IO) {
            tripService.setExtrasOnDisplay(extras)
        }
    }

    /**
     * Light control goes to the API directly, whereas setLights below goes through the vehicle
     * service.
     */
    override suspend fun setLightControl(lightControl: LightsControl) {
        withContext(Dispatchers.IO) {
            taximeterAPI.setLightControl(lightControl)
        }
    }

    override suspend fun setLights(lights: TaximeterLights) {
        withContext(Dispatchers.IO) {
            vehicleService.setLights(lights)
        }
    }

    /**
     * The print methods all delegate to printerService, whose getter throws TaximeterException
     * when there are no services.
     */
    override suspend fun print(content: PrintContent) {
        withContext(Dispatchers.IO) {
            printerService.print(content)
        }
    }

    override suspend fun printLastClosedShift() {
        withContext(Dispatchers.IO) {
            printerService.printLastClosedShift()
        }
    }

    override suspend fun printLastTripReceipt() {
        withContext(Dispatchers.IO) {
            printerService.printLastTripReceipt()
        }
    }

    override suspend fun printLastSixReceipts() {
        withContext(Dispatchers.IO) {
            printerService.printLastSixReceipts()
        }
    }

    override suspend fun printTwoDayShifts() {
        withContext(Dispatchers.IO) {
            printerService.printTwoDayShifts()
        }
    }

    override suspend fun printPoliceReport() {
        withContext(Dispatchers.IO) {
            printerService.printPoliceReport()
        }
    }

    override suspend fun taximeterInformation(): TaximeterInformation = withContext(Dispatchers.IO) {
        vehicleService.getTaximeterInformation()
    }

    override suspend fun turnOffTaximeter() {
        withContext(Dispatchers.IO) {
            taximeterAPI.turnOff()
        }
    }

    override suspend fun getMeter(detailed: Boolean, useCache: Boolean): Meter = withContext(Dispatchers.IO) {
        taximeterAPI.getMeter(detailed, useCache)
    }

    /**
     * The text is whatever the API's time value produces from toString, so its format is set by
     * that type.
     */
    override suspend fun getTime(): String = withContext(Dispatchers.IO) {
        taximeterAPI.getTime().toString()
    }

    override suspend fun getTotalFare(): Price = withContext(Dispatchers.IO) {
        taximeterAPI.getTotalFare()
    }

    /**
     * useCache is passed through unchanged; whether a cached record is returned is decided by the
     * API.
     */
    override suspend fun getTaximeterStatusRecord(useCache: Boolean): TaximeterStatusRecord = withContext(Dispatchers.IO) {
        taximeterAPI.getTaximeterStatusRecord(useCache)
    }

    override suspend fun getFirmware(useCache: Boolean): DigitaxVersion = withContext(Dispatchers.IO) {
        taximeterAPI.getFirmware(useCache)
    }

    companion object {
        private const val TAG = "LandavikTaximeter"
    }

    /**
     * Serves as the core's Logger. Each record is dropped, passed to the Android logger, or
     * emitted into the owning taximeter's logs flow.
     */
    class TaximeterLogger(private val taximeter: DigitaxTaximeter) : Logger {
        var useLegacyLogger: Boolean = false
        private val legacyLogger = AndroidFilteredLogger()

        val logFilter: List<String>
            get() = legacyLogger.ignoredTags

        override fun log(level: Logger.Level, tag: String, str: String) {
            // Protocol traffic is only forwarded when protocol logging is enabled
            if (!taximeter.logProtocol && tag == "Protocol") {
                return
            }
            // The legacy path and the logs flow are exclusive, so a record never reaches both.
            // tryEmit never suspends, so logging does not block the caller, and a false result is
            // ignored.
            if (useLegacyLogger) {
                legacyLogger.log(level, tag, str)
            } else {
                taximeter._logs.tryEmit(LoggerRecord(level, tag, str))
            }
        }
    }
}
