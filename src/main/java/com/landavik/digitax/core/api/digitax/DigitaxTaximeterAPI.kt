/*
 * Connects the generic TaximeterAPI to a Digitax taximeter reached through DigitaxTaximeterClient.
 * Public operations mostly build a batch of requests, send it with
 * TaximeterClientHelper.queueMultiple, check the replies by count and type, and then map them to
 * model objects. Once start() runs, messages the meter pushes arrive on taximeterEventChannel.
 * Each one goes first through handleInternalTaximeterEvent, which refreshes the CachedValue
 * fields, the meter state and the alarm and key flows, and then through mapToEvent to onEvent.
 * Those event handlers, the periodic connection loop and caller-driven calls all share the caches,
 * meterStateCache, lightsControl and lastExtrasToDisplay. init() is the setup path: it waits for
 * general information, primes the trip and shift caches, checks the printer and only then calls
 * start(); Norway firmware takes its own path for meters, part payments, trip endings and
 * transporter headers.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.UpdateMethod
import com.landavik.digitax.core.api.Event
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.DigitaxEmptyShiftBehaviour.UploadShiftException
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.client.simple.BinaryReader
import com.landavik.digitax.core.api.digitax.client.simple.MessageMapper
import com.landavik.digitax.core.api.digitax.messages.BinaryData
import com.landavik.digitax.core.api.digitax.messages.CurrentFare
import com.landavik.digitax.core.api.digitax.messages.CurrentOdometerValue
import com.landavik.digitax.core.api.digitax.messages.CurrentTime
import com.landavik.digitax.core.api.digitax.messages.DataBlob
import com.landavik.digitax.core.api.digitax.messages.DeviceKeyPressed
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.CountryVersion
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxFirmware
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.ExceptionMessageData
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.model.UInt16
import com.landavik.digitax.core.api.digitax.model.UInt32
import com.landavik.digitax.core.api.digitax.model.createPrice
import com.landavik.digitax.core.api.digitax.model.toUInt16
import com.landavik.digitax.core.api.digitax.model.toUInt8
import com.landavik.digitax.core.api.digitax.requests.NorwayCommands
import com.landavik.digitax.core.api.digitax.requests.NorwayDoPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayGetStatus
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.SwedishRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.misc.TaximeterLocalization
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.ActiveTrip
import com.landavik.digitax.core.model.DefaultPaymentReceipt
import com.landavik.digitax.core.model.Distance
import com.landavik.digitax.core.model.Duration
import com.landavik.digitax.core.model.EmptyShiftProgress
import com.landavik.digitax.core.model.EndedTrip
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.LightMode
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.Meter
import com.landavik.digitax.core.model.MeterDetails
import com.landavik.digitax.core.model.OdometerValue
import com.landavik.digitax.core.model.Payment
import com.landavik.digitax.core.model.PaymentReceipt
import com.landavik.digitax.core.model.Price
import com.landavik.digitax.core.model.PrinterStatus
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.Speed
import com.landavik.digitax.core.model.Tariff
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.model.TaximeterStatus
import com.landavik.digitax.core.model.TaximeterStatusRecord
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.util.Base64
import com.landavik.digitax.core.util.Retry
import java.math.BigDecimal
import java.text.ParseException
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import com.landavik.digitax.core.api.digitax.model.intValue
import com.landavik.digitax.core.api.digitax.model.longValue

/**
 * The primary constructor is private. Callers go through create, which always passes a behaviour,
 * or through the public secondary constructor, which passes null. With null, emptyShiftBehaviour
 * falls back to a DigitaxEmptyShiftBehaviour built on this class's own DigitaxEmptyShiftDelegate.
 * scope hosts the event consumer, each event handler, the connection loop, the connection state
 * collector and the block launched after a resume.
 */
class DigitaxTaximeterAPI private constructor(
    private val taximeterConfig: TaximeterConfig,
    private val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    overrideEmptyShiftBehaviour: DigitaxEmptyShiftBehaviour?,
    private val scope: CoroutineScope,
) : TaximeterAPI() {


    companion object {
        /**
         * Same value as the 99999 limit that startTrip and createExtraRequest check with a
         * literal.
         */
        const val MAX_AMOUNT = 99999
        const val RECEIPT_HEADER_EMPTY_MAX_RETRIES = 2
        private const val TAG = "DigitaxTaximeterAPI"

        /**
         * Unlike the secondary constructor, this factory requires an empty-shift behaviour, so the
         * default delegate-backed one is never built on this path.
         */
        fun create(
            config: TaximeterConfig,
            taximeterClient: DigitaxTaximeterClient,
            digitaxShiftAPI: DigitaxShiftAPI,
            emptyShiftBehaviour: DigitaxEmptyShiftBehaviour,
            scope: CoroutineScope,
        ) : DigitaxTaximeterAPI =
            DigitaxTaximeterAPI(
                config,
                taximeterClient,
                digitaxShiftAPI,
                emptyShiftBehaviour,
                scope
            )
    }

    constructor(
        taximeterConfig: TaximeterConfig,
        taximeterClient: DigitaxTaximeterClient,
        digitaxShiftAPI: DigitaxShiftAPI,
        scope: CoroutineScope,
    ) : this(taximeterConfig, taximeterClient, digitaxShiftAPI, null, scope)

    override val supportedFeatures = TaximeterAPI.SupportedFeatures(true)

    /**
     * Every request this class sends goes through helper. It is declared before paymentHelper and
     * emptyShiftBehaviour, so it is already initialised by the time their delegates reach it.
     */
    internal val helper = TaximeterClientHelper(taximeterClient)

    /**
     * paymentHelper calls back into this instance through PaymentHelperDelegate for localization,
     * price normalisation and the extras-with-VAT firmware flag.
     */
    internal val paymentHelper = DigitaxPaymentHelper(PaymentHelperDelegate())

    /**
     * An override given to the private constructor wins. Otherwise the behaviour is built here
     * with a delegate that reads shifts through helper and uploads them through digitaxShiftAPI,
     * sharing this class's scope.
     */
    private val emptyShiftBehaviour = overrideEmptyShiftBehaviour ?: DigitaxEmptyShiftBehaviour(DigitaxEmptyShiftDelegate(digitaxShiftAPI), scope)

    /**
     * Holds the extras last set through setExtras. It is cleared when the meter turns for hire and
     * before each part payment, and onMeterResumed checks it before launching the resume block.
     */
    internal var lastExtrasToDisplay: List<ExtraItem> = emptyList()

    /**
     * Has no replay and no buffer, so emit in onAlarmStatus suspends until subscribed collectors
     * take the value, and a value emitted while no one is subscribed is lost.
     */
    private val _alarmFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()
    /**
     * distinctUntilChanged hides repeats for each collector, so a run of active alarm reports from
     * extended and detailed status messages reaches a collector as a single true.
     */
    override val alarmFlow: Flow<Boolean> = _alarmFlow.asSharedFlow().distinctUntilChanged()

    /**
     * One slot of extra buffer with DROP_OLDEST lets tryEmit in handleInternalTaximeterEvent
     * always succeed without suspending. A collector that falls behind loses older keys and sees
     * only the newest pending one. With no subscriber at all the key is dropped, since there is no
     * replay.
     */
    private val _keyboardKeyFlow: MutableSharedFlow<DeviceKey> = MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val keyboardFlow: SharedFlow<DeviceKey> = _keyboardKeyFlow.asSharedFlow()

    /**
     * Starts as ConnectionState() with its defaults. startConnectionListeners replaces it with an
     * all-true state, stop resets it, and updateConnectionState changes single fields.
     */
    private var _connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState())

    /**
     * lightsControl chooses, for each light, whether updateLights derives it from the meter state,
     * takes it from lightsRef, or sends null. lightsRef holds the lights last passed to setLights,
     * and updateLights reads them only in Manual mode.
     */
    private var lightsControl: LightsControl = LightsControl()
    private val lightsRef = AtomicReference(TaximeterLights())

    /**
     * Gets no time argument, unlike the status caches. reFetchCaches refreshes it.
     * getTaximeterInformation reads it only when the firmware supports a transporter header, and
     * uploadShift reads it for SVE06 data.
     */
    private val transporterHeaderCache: CachedValue<TransporterHeader> = CachedValue(
        provider =  {
            // Only Swedish firmware is asked for a transporter header
            if (getFirmware().isNorway) {
                null
            } else {
                // The Swedish fetch retries on its own; see getTransporterHeaderSVM05 and
                // getTransporterHeaderSVE06.
                getTransporterHeaderSweden()
            }
        }
    )
    /**
     * The taximeter id comes back as file data. Norway firmware sends a single GetTaximeterId and
     * reads the last FileData reply as text. Other firmware queues readTaximeterId and parses the
     * last FileData into an id. If no FileData comes back at all, the cached value is null rather
     * than an error.
     */
    private val taximeterIdCache: CachedValue<String> = CachedValue(
        provider =  {
            if (getFirmware().isNorway) {
                val responses = helper.queueMultiple(listOf(
                    SetupRequests.GetTaximeterId()
                ))

                // lastOrNull takes the final FileData, so any other replies in the batch are
                // skipped.
                val lastFile = responses.all.lastOrNull {
                    it is FileData
                } as? FileData ?: return@CachedValue null

                lastFile.toText()
            } else {
                val requests = mutableListOf<Request>()

                requests += SetupRequests.readTaximeterId()

                val responses = helper.queueMultiple(requests)

                val lastFile = responses.all.lastOrNull {
                    it is FileData
                } as? FileData ?: return@CachedValue null

                // A FileData that yields no id gives null through the safe calls, the same as a
                // missing FileData.
                lastFile.toTaximeterId()?.id?.toString()
            }
        }
    )
    /**
     * Fetched on demand without a time argument. getChecksums and getTaximeterInformation read it,
     * and reFetchCaches refreshes it when the vehicle changes.
     */
    private val taximeterChecksumsCache: CachedValue<TaximeterChecksums> = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                SetupRequests.SetupFilesChecksum()
            ))

            when {
                // Each single-reply cache provider runs the same checks in order: an empty list,
                // more than one reply, then a type check on the only reply. For example, one
                // GeneralInformation reply to the checksum request still fails, with both class
                // names in the message.
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is TaximeterChecksums) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${TaximeterChecksums::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )
    /**
     * Passed 10_000L ahead of the provider, unlike the id and checksum caches. It is the source of
     * vehicleId, driverId, moneyDecimalDigits and the firmware version, and onGeneralInfo
     * overwrites it with every GeneralInformation message the meter pushes.
     */
    private var generalInformationCache: CachedValue<GeneralInformation> = CachedValue(
        10_000L,
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.GeneralInfo()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is GeneralInformation) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${GeneralInformation::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )
    /**
     * The extended status cache gets 1_000L. Besides its provider, MeterStatusExtended events fill
     * it. On Swedish firmware the connection loop forces a refresh on each tick under the Simple
     * and Detailed update methods.
     */
    private val meterStatusExtendedCache: CachedValue<MeterStatusExtended> = CachedValue(
        1_000L,
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.MeterStatExtended()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is MeterStatusExtended) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )
    /**
     * Filled both by MeterStatusDetails events and by its provider. getMeterDetails and
     * getTaximeterStatusRecord read the details from here, and partPaymentEx takes the meter's
     * current time from it.
     */
    private val meterStatusDetailsCache: CachedValue<MeterStatusDetails> = CachedValue(
        1_000L,
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.MeterStatusDetails()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is MeterStatusDetails) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${MeterStatusDetails::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * Holds status for Norway firmware. The connection loop refreshes it only once
     * timeSinceLastCache reports at least 10_000 ms, and NorwayStatus events overwrite it.
     */
    private val norwayStatusCache: CachedValue<NorwayStatus> = CachedValue(
        1_000L,
        provider =  {
            val responses = helper.queueMultiple(listOf(
                NorwayGetStatus()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is NorwayStatus) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${NorwayStatus::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * Holds the part payments already taken on the current Norway trip. startTrip reloads it after
     * a trip starts on Norway firmware. getMeterNor, createExtraRequest and the receipt builders
     * subtract or add its amounts.
     */
    private val norPartPaymentsCache: CachedValue<NorwayPartPayment> = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                NorwayCommands.GetN1Message()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is NorwayPartPayment) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${NorwayPartPayment::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * The last completed trip. nextClosedTripID and getMeterDetails derive the next trip number
     * from its tripNumber. init requires it to load through updateOrThrow, and TripDetail events
     * overwrite it.
     */
    private val lastCompletedTripCache: CachedValue<TripDetail> = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.LastCompletedTripDetails()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is TripDetail) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${TripDetail::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * Extended details of the last trip. init and reFetchCaches load it only on Norway firmware,
     * and getLastClosedTrip reads it with useCache false.
     */
    private val lastCompletedTripExCache: CachedValue<TripDetailEx> = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.LastCompletedTripDetailsEx()
            ))

            when {
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is TripDetailEx) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${TripDetailEx::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * Unlike the other single-reply caches, an empty reply list gives null here. getOpenShift
     * passes that on as no open shift instead of an error.
     */
    private val openedShiftDetailsCache: CachedValue<OpenedShiftDetails> = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.OpenedShiftDetail()
            ))

            when {
                responses.all.isEmpty() -> null
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    if (message is OpenedShiftDetails) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${OpenedShiftDetails::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )

    /**
     * setTaximeterInformation publishes here and keeps the same value in taximeterInformation. It
     * stays null until the first successful read.
     */
    private var _taximeterInformationState = MutableStateFlow<TaximeterInformation?>(null)
    val taximeterInformationState: StateFlow<TaximeterInformation?> = _taximeterInformationState.asStateFlow()

    /**
     * Each mutex guards one hand-rolled cache below. The cached message and its update time are
     * read and written only under that lock, so concurrent callers send at most one request for
     * that list at a time.
     */
    private val emptiedShiftsMutex = Mutex()
    private val shiftListMutex = Mutex()


    //TODO: either refactor to read attribute from the flow or use StateFlow
    private var currentShift: Shift? = null

    // Keep caches of some common messages, forcing to call with negative value will force update
    private var emptiedShiftsCache: EmptiedShifts? = null
    /**
     * Epoch milliseconds of the last successful fetch. Until then it is 0 and the cache itself is
     * null, which forces the first fetch.
     */
    private var emptiedShiftsCacheUpdatedMs = 0L

    private var shiftListCache: ShiftList? = null
    private var shiftListCacheUpdatedMs = 0L

	/**
	 * The last meter state seen by onMeterState, null until the first state arrives. updateLights
	 * maps it to light settings.
	 */
	private var meterStateCache: MeterState? = null

    private var taximeterInformation: TaximeterInformation? = null

    fun getKeyboardFlow(): SharedFlow<DeviceKey> = keyboardFlow

    val connectionState: StateFlow<ConnectionState> get() = _connectionState.asStateFlow()

    /**
     * Empty string while no general information is cached.
     */
    val vehicleId: String
        get() = generalInformationCache.value?.vehicleID ?: ""

    /**
     * 0 while no general information is cached. updateLights treats 0 as no driver, which keeps
     * the extra light off while the meter is for hire.
     */
    val driverId: Int
        get() = generalInformationCache.value?.driverID?.intValue() ?: 0

    /**
     * Every createPrice and normalizeToDigitaxDecimalDigits conversion in this class uses this
     * value. Before general information is cached it falls back to Cents.
     */
    private val moneyDecimalDigits: MoneyDecimalDigits
        get() = generalInformationCache.value?.moneyDecimalDigits ?: MoneyDecimalDigits.Cents

    /**
     * Null input leaves both the field and the flow untouched, so the last published information
     * stays in place.
     */
    private fun setTaximeterInformation(value: TaximeterInformation?) {
        if (value == null) return
        taximeterInformation = value
        updateTaximeterInformation(value)
    }

    private fun updateTaximeterInformation(value: TaximeterInformation) {
        _taximeterInformationState.update { value }
    }

    /**
     * Retry.upTo is given 3 attempts, each cut off by withTimeout after 10000 ms. A successful
     * reply goes through onGeneralInfo, so the general information cache, taximeter information
     * and lights are set before init continues. When result.value is null, nothing is stored.
     */
    private suspend fun waitForConnection() {
        val result = Retry.upTo<GeneralInformation>(3) { progress ->
            log.debug(LogCategory, "Waiting for connection... ${progress.progress}")
            withTimeout(10000L) {
                progress.success(helper.queueMultiple(listOf(TaximeterRequests.GeneralInfo())).requireSingle<GeneralInformation>())
            }
        }
        result.value?.let { generalInformation ->
            onGeneralInfo(generalInformation)
        }
    }

    /**
     * The order matters. Connection and general information come first because every later step
     * reads the firmware from that cache. The last completed trip must load through updateOrThrow,
     * while the open shift uses plain update. A powered-off printer aborts init before start(), so
     * no event consumer or connection loop is launched in that case.
     */
    override suspend fun init() {
        coroutineScope {
            waitForConnection()

            log.debug(LogCategory, "ensureLastEndedTrip()")
            lastCompletedTripCache.updateOrThrow()

            val firmware = getFirmware()
            if (firmware.isNorway) {
                lastCompletedTripExCache.updateOrThrow()
            }

            log.debug(LogCategory, "getOpenShift()")
            openedShiftDetailsCache.update()

            val printerStatus = getPrinterStatus()
            if (printerStatus == PrinterStatus.POWER_OFF) {
                throw TaximeterAPIException.PrinterOffline()
            }

            start()
        }
    }

    /**
     * Launches the consumer that reads taximeterEventChannel until the channel ends, then starts
     * the connection listeners right away without waiting for any event.
     */
    fun start() {
        log.debug(LogCategory, "Start Taximeter")
        scope.launch {
            try {
                log.debug(LogCategory, "Taximeter event consumer worker started")
                var previous: DigitaxTaximeterEvent<TaximeterMessageData>? = null
                // Each event is handled in its own coroutine, so reading the channel never waits
                // for a handler. Handlers can therefore overlap and finish in a different order
                // than their events arrived.
                for (event in taximeterClient.taximeterEventChannel) {
                    // Exception messages are only logged here; they still go on to StartEventBlock
                    // like any other event.
                    if (event.messageData is ExceptionMessageData) {
                        log.debug(
                            "DigitaxTaximeterApi",
                            "Exception on command ${event.messageData.command} - " +
                                "${event.messageData.exception.message}\n" +
                                event.messageData.exception.stackTraceToString(),
                        )
                    }
                    // The handler gets the event that preceded this one, fixed at launch time.
                    val lastEvent = previous
                    scope.launch { StartEventBlock(event, lastEvent, this@DigitaxTaximeterAPI).run() }
                    previous = event
                }
                log.debug(LogCategory, "Stopping taximeter event listener...")
            } catch (e: CancellationException) {
                log.info(LogCategory, "Taximeter event consumer worker cancelled")
            } catch (e: Exception) {
                log.error(LogCategory, "Error taximeter event listener: $e.")
            }
        }
        startConnectionListeners()
    }

    class MeterUpdateFailedException : Exception("failed to update meter")
    class EmptyResponseException : Exception("empty response from updateMeterStatusExtended")

    /**
     * Marks all four flags true at once, before any probe has answered. The first coroutine then
     * probes every meterUpdateIntervalMs, and the second hands the client's connectionState to a
     * ConnectionStateCollector.
     */
    private fun startConnectionListeners() {
        _connectionState.update { ConnectionState(true, true, true, true) }

        scope.launch {
            while (isActive) {
                try {
                    delay(taximeterConfig.meterUpdateIntervalMs)

                    // an unresponsive meter is probed with a general information request
                    if (_connectionState.value.isUnresponsive()) {
                        generalInformationCache.updateOrThrow()
                    } else {
                        // On a responsive meter, Norway firmware refreshes its status only after
                        // 10_000 ms. Swedish firmware refreshes extended status on each tick under
                        // Simple or Detailed update. Other update methods send nothing here, yet
                        // the tick still counts as a response below.
                        val firmware = getFirmware()
                        if (firmware.isNorway) {
                            if (norwayStatusCache.timeSinceLastCache() >= 10_000L) {
                                norwayStatusCache.get(useCache = true)
                            }
                        } else {
                            when (taximeterConfig.meterUpdateMethod) {
                                UpdateMethod.Simple,
                                UpdateMethod.Detailed -> meterStatusExtendedCache.updateOrThrow()
                                else -> {}
                            }
                        }
                    }
                    // Reached only when no probe threw, so the tick marks the connection as
                    // answering.
                    updateConnectionState(connectionResponse = true)

                    // refresh printer status while it is reported offline
                    if (_connectionState.value.isPrinterOffline()) {
                        // The result is discarded. The printer flag changes only in
                        // handleInternalTaximeterEvent when a PrinterStatus message arrives.
                        getPrinterStatus()
                    }
                } catch (e: TaximeterAPIException) {
                    // only TaximeterAPIException is handled here, everything else propagates
                    updateConnectionState(connectionResponse = false)
                    // A failed probe sets the response flag false and leaves the hardware flag as
                    // it was.
                    log.warn(TAG, "TaximeterAPIException: Error requesting meter status: $e\n${e.stackTraceToString()}")
                }
            }
        }

        /**
         * The outer launch only wraps the collector, and collect keeps running as long as scope is
         * active and the client's flow keeps emitting.
         */
        scope.launch {
            launch { taximeterClient.connectionState.collect(ConnectionStateCollector(this@DigitaxTaximeterAPI)) }
        }
    }

    /**
     * Resets the published state to its defaults but cancels none of the coroutines that start
     * launched.
     */
    fun stop() {
        _connectionState.update { ConnectionState() }
    }

    /**
     * Each argument left null keeps the old flag. A hardware drop also clears the response flag:
     * for example, old (started, connected, responding, printer on) with hwResponse = false gives
     * (started, false, false, printer on). isStarted is never changed here.
     */
    internal suspend fun updateConnectionState(hwResponse: Boolean? = null, connectionResponse: Boolean? = null, printerOnline: Boolean? = null) {
        _connectionState.update { oldConnectionState ->
            val newHwResponse = hwResponse ?: oldConnectionState.isConnected
            var newSwResponse = connectionResponse ?: oldConnectionState.hasResponse
            val newPrinterOnlineStatus = printerOnline ?: oldConnectionState.printerOnline

            // if hw connection status is changed to disconnected, software connection status must also be changed
            if (!newHwResponse) newSwResponse = false

            // flow will only trigger if the new object is different than the current one so here we don't need
            // to check if the value actually changed
            ConnectionState(oldConnectionState.isStarted, newHwResponse, newSwResponse, newPrinterOnlineStatus)
        }
    }

    /**
     * Chooses the model object to publish. Shift messages become shifts. A status message becomes
     * a fresh Meter only when it matches the configured update method: with Detailed updates only
     * MeterStatusDetails yields an event, otherwise only MeterStatusExtended does, and
     * NorwayStatus always yields one. MeterStatusChange and all other messages give null, which
     * means no event.
     */
    private suspend fun mapToEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>): Event<Any>?{
        val value = when (taximeterEvent.messageData) {
            is OpenedShiftDetails -> taximeterEvent.messageData.toShift()
            is ShiftDetails -> taximeterEvent.messageData.toShift()
            is MeterStatusChange -> null
            is MeterStatusExtended -> {
                if (taximeterConfig.meterUpdateMethod != UpdateMethod.Detailed) {
                    getMeter(detailed = false)
                } else null
            }
            is MeterStatusDetails -> {
                if (taximeterConfig.meterUpdateMethod == UpdateMethod.Detailed) {
                    getMeter(detailed = true)
                } else null
            }
            is NorwayStatus -> getMeter()
            else -> null
        } ?: return null

        // The event keeps the managed flag and messageID of the incoming message.
        return Event<Any>(value, taximeterEvent.managed, taximeterEvent.messageData.messageID)
    }

    /**
     * Internal handling runs first so that getMeter, called from mapToEvent, reads caches that
     * already hold this very message.
     */
    suspend fun onTaximeterEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>) {
        // Update the internal state first, then map the message to a public event
        handleInternalTaximeterEvent(taximeterEvent)

        val event: Event<Any> = try {
            this.mapToEvent(taximeterEvent) ?: run {
                log.debug(
                    "DigitaxTaximeterAPI",
                    "Taximeter event: ${taximeterEvent.messageData::class.simpleName} ignored, no event mapping."
                )
                return
            }
        } catch (e: TaximeterAPIException) {
            log.error(
                "DigitaxTaximeterAPI",
                "Error map to event for response with command: ${taximeterEvent.messageData.command}"
            )
            return
        }

        if (taximeterEvent.messageData::class.simpleName != "MeterStatusExtended") {
            log.debug(
                "DigitaxTaximeterAPI",
                "Taximeter event: ${taximeterEvent.messageData::class.simpleName} mapped to event: ${event.obj::class.simpleName}"
            )
        }
        this.onEvent(event)
    }

    /**
     * Keeps the internal state in step with pushed messages. Caches are overwritten with the
     * message itself, meter state changes drive the lights and trip hooks, and alarms and key
     * presses go to their flows. Message types not listed here change nothing.
     */
    private suspend fun handleInternalTaximeterEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>) {
        when (val messageData = taximeterEvent.messageData) {
            is GeneralInformation -> {
                // Meter state is handled before onGeneralInfo, so a driver change in the same
                // message updates the lights against the new state.
                onMeterState(messageData.meterStatus)
                onGeneralInfo(messageData)
            }

            is MeterStatusChange -> {
                onMeterState(messageData.meterStatus)
            }

            is MeterStatusExtended -> {
                meterStatusExtendedCache.updateWith(messageData)
                onMeterState(messageData.status)
                onAlarmStatus(messageData.alarmSensor.isActive)
            }

            is MeterStatusDetails -> {
                meterStatusDetailsCache.updateWith(messageData)
                onMeterState(messageData.status)
                onAlarmStatus(messageData.alarmSensor.isActive)
            }

            is NorwayStatus -> {
                norwayStatusCache.updateWith(messageData)
            }

            is NorwayPartPayment -> {
                norPartPaymentsCache.updateWith(messageData)
            }

            is TripDetail -> {
                lastCompletedTripCache.updateWith(messageData)
            }

            is ShiftDetails -> {
                onShiftClosed(messageData)
            }

            is DeviceKeyPressed -> {
                _keyboardKeyFlow.tryEmit(messageData.key)
            }


            is com.landavik.digitax.core.api.digitax.messages.PrinterStatus -> {
                // Only a change is written. A powered-off report while online sets printerOnline
                // false, and any other report while offline sets it true, so repeated reports
                // leave the flow alone.
                if (messageData.poweredOff()) {
                    if (_connectionState.value.printerOnline) {
                        updateConnectionState(printerOnline = false)
                    }
                } else {
                    if (!_connectionState.value.printerOnline) {
                        updateConnectionState(printerOnline = true)
                    }
                }
            }

            else -> {

            }
        }
    }

    /**
     * The previous value is read before updateWith so the two can be compared. On the first
     * message the previous value is null, so the vehicle check always refetches, and the driver
     * check compares against 0. For example, a first message with driver 0 leaves the lights
     * alone, while one with driver 17 updates them.
     */
    private suspend fun onGeneralInfo(messageData: GeneralInformation) {
        val previousGeneralInformation = generalInformationCache.value
        generalInformationCache.updateWith(messageData)
        if (previousGeneralInformation?.vehicleID != messageData.vehicleID) {
            // Vehicle changed or nothing cached yet - re-fetch caches
            reFetchCaches()
        }
        // Runs on every general information message, so taximeterInformationState follows driver
        // changes too. On a vehicle change, reFetchCaches has already set it once.
        setTaximeterInformation(this.getTaximeterInformation())
        // Driver changed, update the lights
        if ((previousGeneralInformation?.driverID?.intValue() ?: 0) != messageData.driverID.toInt()) {
            updateLights()
        }
    }

	/**
	 * Refreshes the setup-level caches and the last trip, adding the extended last-trip cache only
	 * on Norway firmware, then republishes taximeter information from the new values.
	 */
	suspend fun reFetchCaches(){
		taximeterIdCache.update()
		transporterHeaderCache.update()
		taximeterChecksumsCache.update()
		lastCompletedTripCache.update()
		if(getFirmware().isNorway){
			lastCompletedTripExCache.update()
		}
		setTaximeterInformation(getTaximeterInformation())
	}

    suspend fun getChecksums(useCache: Boolean = true): TaximeterChecksums {
        return taximeterChecksumsCache.get(useCache)
    }

	/**
	 * Only a real change has side effects. The first known state is passed as both previous and
	 * new: for example, null followed by Hired calls onMeterStateChanged(Hired, Hired), so no
	 * resume is detected, while a first ForHire still clears the extras.
	 */
	private suspend fun onMeterState(meterState: MeterState) {
		val prevMeterState = meterStateCache

		val initialized = (prevMeterState != meterState)
		if (initialized) {
			log.debug("DigitaxTaximeterAPI", "OnMeterState($prevMeterState -> $meterState)")
			meterStateCache = meterState
			onMeterStateChanged(prevMeterState ?: meterState, meterState)
		}
	}

	private suspend fun onMeterStateChanged(
		prevMeterState: MeterState,
		newMeterState: MeterState
	) {
        // Lights are reapplied on every state change, because SDK-controlled lights depend on
        // meterStateCache, which has already been updated.
        updateLights()

		// Only a direct step from Stopped to Hired counts as a resume; Stopped to ForHire, for
		// example, does not.
		if (prevMeterState.isStopped && newMeterState.isHired) {
			onMeterResumed()
		}

		if (newMeterState.isForHire) {
			onMeterForHire()
		}
	}

	/**
	 * Needs firmware that resets extras after a resume and a non-empty extras list. The block runs
	 * in its own coroutine, so the state handler does not wait for it.
	 */
	private suspend fun onMeterResumed() {
        if (getFirmware().extrasResetAfterResume && lastExtrasToDisplay.isNotEmpty()) {
            scope.launch { OnMeterResumedBlock(this@DigitaxTaximeterAPI).run() }
        }
    }

	private suspend fun onMeterForHire() {
		lastExtrasToDisplay = listOf()
	}

	@Suppress("UNUSED_PARAMETER")
	private suspend fun onShiftClosed(shiftDetails: ShiftDetails) {
        // Nothing to do when a shift closes.
    }

	private suspend fun onAlarmStatus(alarmStatusActive: Boolean) {
		this._alarmFlow.emit(alarmStatusActive)
	}

    internal suspend fun getGeneralInformation(useCache: Boolean = true): GeneralInformation {
        return generalInformationCache.get(useCache)
    }

    /**
     * An IllegalArgumentException from reading general information or its version is rethrown as a
     * TaximeterAPIException carrying the original message.
     */
    override suspend fun getFirmware(useCache: Boolean): DigitaxVersion {
        return try {
            getGeneralInformation(useCache).version
        } catch (e: IllegalArgumentException) {
            throw TaximeterAPIException("Failed to resolve firmware. Exception: $e")
        }
    }

    /**
     * Asks the meter directly, with no cache, and accepts exactly one MeterStatusChange reply.
     * changeTariff and getTotalFare base their decisions on this fresh state.
     */
    private suspend fun getMeterStatus(): MeterState {
        val responses = helper.queueMultiple(
			listOf<Request>(TaximeterRequests.MeterStat())
		)
		val response: MeterStatusChange? = if (responses.all.isEmpty()) {
			null
		} else {
			if (responses.all.size > 1) {
				throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
			}
			if (responses.all.size <= 0) {
				throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
			}
			val data: TaximeterMessageData = responses.all[0]
			if (data !is MeterStatusChange) {
				throw TaximeterAPIException("Response is of wrong type ${data::class.simpleName}, expected ${MeterStatusChange::class.simpleName}.")
			}
			data
		}
		val meterStatusChange = response
			?: throw TaximeterAPIException("No response from taximeter client")
        return meterStatusChange.meterStatus
    }

    /**
     * Returns the cached message while it is younger than freshDurationMs, otherwise fetches and
     * timestamps it. For example, with 20_000 and a fetch 15 s ago the cache is returned. With 0
     * it is refetched unless it was stored in the same millisecond, and any negative value always
     * refetches.
     */
    private suspend fun ensureUpdatedEmptiedShifts(freshDurationMs: Long): EmptiedShifts {
        emptiedShiftsMutex.withLock {
            val cache = emptiedShiftsCache
            if (System.currentTimeMillis() - emptiedShiftsCacheUpdatedMs <= freshDurationMs && cache != null)
                return cache
            val responses = helper.queueMultiple(
                listOf<Request>(SwedishRequests.GetShiftsEmptied())
            )
            // Exactly one response of the expected type is accepted
            val data: TaximeterMessageData? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1)
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                if (responses.all.size <= 0)
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only " +
                                responses.all.size
                    )
                val item = responses.all[0]
                if (item !is EmptiedShifts)
                    throw TaximeterAPIException(
                        "Response is of wrong type " +
                                "${item::class.simpleName}, expected ${EmptiedShifts::class.simpleName}."
                    )
                item
            }
            if (data == null) throw TaximeterAPIException(
                "No response from taximeter client"
            )
            val updated = data as EmptiedShifts
            emptiedShiftsCache = updated
            emptiedShiftsCacheUpdatedMs = System.currentTimeMillis()
            println("Refreshed")
            return updated
        }
    }

    /**
     * Same scheme as ensureUpdatedEmptiedShifts, under its own mutex; getShiftList and
     * isShiftEmptied both pass 20 s.
     */
    private suspend fun ensureUpdatedShiftList(freshDurationMs: Long): ShiftList {
        shiftListMutex.withLock {
            val cache = shiftListCache
            if (System.currentTimeMillis() - shiftListCacheUpdatedMs <= freshDurationMs && cache != null)
                return cache
            val responses = helper.queueMultiple(
                listOf<Request>(SwedishRequests.GetListOfShiftNumbers())
            )
            // Exactly one response of the expected type is accepted
            val data: TaximeterMessageData? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1)
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                if (responses.all.size <= 0)
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only " +
                                responses.all.size
                    )
                val item = responses.all[0]
                if (item !is ShiftList)
                    throw TaximeterAPIException(
                        "Response is of wrong type " +
                                "${item::class.simpleName}, expected ${ShiftList::class.simpleName}."
                    )
                item
            }
            if (data == null) throw TaximeterAPIException(
                "No response from taximeter client"
            )
            val updated = data as ShiftList
            shiftListCache = updated
            shiftListCacheUpdatedMs = System.currentTimeMillis()
            return updated
        }
    }

    private suspend fun getLocalization(): TaximeterLocalization {
        return when (getFirmware().country) {
            CountryVersion.Sweden -> TaximeterLocalization.Sweden
            else -> TaximeterLocalization.Sweden
        }
    }

    /**
     * Combines cached values: general information, checksums and the id. The transporter
     * organisation number is added only when the firmware supports a transporter header, otherwise
     * it is an empty string. The K constant is passed as text.
     */
    override suspend fun getTaximeterInformation(): TaximeterInformation {
        val info = generalInformationCache.get()
        val checksums =
            taximeterChecksumsCache.get()
        val taximeterId = taximeterIdCache.get()
        val transporterNumber = if (getFirmware().supportTransporterHeader)
            transporterHeaderCache.get().organisationNumber else ""
        return TaximeterInformation(
            info.vehicleID,
            info.driverID.toInt(),
            info.version,
            transporterNumber,
            taximeterId,
            info.taximeterKConstant.toString(),
            checksums,
        )
    }

    /**
     * A carID above 65535 is rejected. Smaller ones go through toShort, which keeps the low 16
     * bits: 40000 becomes -25536, with the same bits as UInt16.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun openShift(carID: Int, driverID: Int): Shift {
        if (carID > UShort.MAX_VALUE.toInt()) {
            throw TaximeterAPIException("CarID need to be smaller than ${UShort.MAX_VALUE}")
        }
        val requests = buildList {
            if (getFirmware().supportSetCarNumber) {
                add(
                    SwedishRequests.SetCarNumber(
                        carNumber = UInt16(carID.toShort())
                    )
                )
            }
            val id = driverID.toString()
            add(TaximeterRequests.OpenShift(driverNo = id))
            add(TaximeterRequests.OpenedShiftDetail())
            add(TaximeterRequests.GeneralInfo())
        }

        val responses = helper.queueMultiple(requests = requests)
        if (responses.all.size <= 0) {
            throw TaximeterAPIException(
                "Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}"
            )
        }
        // Only index 0 is read, so SetCarNumber and OpenShift are expected to add no reply ahead
        // of the OpenedShiftDetails. The trailing GeneralInfo reply is not read here.
        val data = responses.all[0]
        if (data !is OpenedShiftDetails) {
            throw TaximeterAPIException(
                "Response is of wrong type ${data.javaClass.kotlin.simpleName}, expected ${OpenedShiftDetails::class.simpleName}."
            )
        }
        return data.toShift()
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun closeShift(breakTimeMinutes: Int): Shift {

        // Extended shift data is sent before CloseShift. Expenses are always 0, and break minutes
        // go through toUInt16.
        val requests = buildList {
            if (getFirmware().supportExtendedShiftData) {
                add(
                    SwedishRequests.SetExtendedShiftData(
                        breakTimeInMinutes = breakTimeMinutes.toUInt16(),
                        expenses = UInt32(0)
                    )
                )
            }
            add(TaximeterRequests.CloseShift())
            add(TaximeterRequests.GeneralInfo())
            add(TaximeterRequests.LastClosedShift())
        }

        // The last shift details in the responses describe the shift that was just closed.
        val details = helper.queueMultiple(requests = requests)
            .all
            .lastOrNull { it is ShiftDetails } as? ShiftDetails
            ?: throw TaximeterAPIException("Failed to retrieve shift.")
        return details.toShift()
    }

    /**
     * An empty reply makes the cache null and the result null, so the caller sees no open shift
     * rather than an error.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun getOpenShift(useCache: Boolean): Shift? =
        openedShiftDetailsCache.getOrNull(useCache = useCache)?.toShift()

    @Throws(TaximeterAPIException::class, ParseException::class)
    override suspend fun getLastClosedShift(): Shift {
        val responses = helper.queueMultiple(requests = listOf(TaximeterRequests.LastClosedShift()))
        val details: ShiftDetails? = if (responses.all.isEmpty()) {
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
            val data = responses.all[0]
            if (data !is ShiftDetails) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, expected ${ShiftDetails::class.simpleName}."
                )
            }
            data
        }
        if (details == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }
        return details.toShift()
    }

    /**
     * Firmware that can list shifts empties them by the shift list; other firmware uses the
     * behaviour's other routine.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun emptyClosedShifts(): Flow<EmptyShiftProgress> =
        when (getFirmware().supportGetShiftList) {
            false -> emptyShiftBehaviour.emptyClosedShiftsWithoutShiftList()
            true -> emptyShiftBehaviour.emptyClosedShiftsWithShiftList()
        }

    /**
     * Empties one bucket through the behaviour, passing -1 as its second argument.
     */
    suspend fun emptyShift(bucket: Byte): Flow<EmptyShiftProgress.Item> {
        return emptyShiftBehaviour.emptyShiftBucket(bucket, -1)
    }

    @Throws(TaximeterAPIException::class)
    override suspend fun nextClosedTripID(): Int {
        // For example, a last completed trip numbered 41 gives 42. The cache is read without
        // forcing a refresh, so the result depends on TripDetail events keeping it current.
        val lastTrip = lastCompletedTripCache.get()
        return lastTrip.tripNumber.toInt() + 1
    }


    /**
     * Merges the last trip, extended status and detailed status. totalFare is the detailed fare,
     * currentFare the extended fare and paidFare their difference: details 300 and extended 200
     * give 100 paid. currentTripId is the last trip plus 1. startTripId uses tripId, or
     * totalNumberOfTrips + 1 when tripId is null, so 57 gives "58". tariffNumber is null for
     * version 1 details.
     */
    override suspend fun getMeterDetails(useCache: Boolean): MeterDetails {
        val lastCompletedTrip = lastCompletedTripCache.get()
        val extendedStatus = meterStatusExtendedCache.get(useCache = useCache)
        val meterDetailsDigi = meterStatusDetailsCache.get(useCache)
        val currentFareValue = meterDetailsDigi.fareAmount.toInt().createPrice(moneyDecimalDigits)
        val extendedFareValue = extendedStatus.fareAmount.toInt().createPrice(moneyDecimalDigits)
        meterDetailsDigi.hiredDistanceMeters
        meterDetailsDigi.waitingTimeSeconds

        return MeterDetails(
            driverId = meterDetailsDigi.driverId?.toLong()?.toString(),
            shiftId = meterDetailsDigi.shiftId?.toLong()?.toString(),
            currentTripId = "${lastCompletedTrip.tripNumber.toLong() + 1}",
            startTripId = (meterDetailsDigi.tripId ?: (meterDetailsDigi.totalNumberOfTrips.toLong() + 1L)).toString(),
            totalNumberOfTrips = meterDetailsDigi.totalNumberOfTrips.toString(),
            meterStatus = meterDetailsDigi.status.toTaximeterStatus(),
            countingMode = meterDetailsDigi.countingMode,
            tariffName = extendedStatus.tariffName.toInt(),
            tariffNumber = if (meterDetailsDigi.version.toInt() != 1) meterDetailsDigi.tariff.toInt() else null,
            totalFare = currentFareValue,
            paidFare = currentFareValue - extendedFareValue,
            currentFare = extendedFareValue,
            totalExtra = null,
            currentExtra = meterDetailsDigi.extraAmount.toInt().createPrice(moneyDecimalDigits),
            paidExtra = null,
            totalTip = null,
            currentTip = meterDetailsDigi.tipAmount.toInt().createPrice(moneyDecimalDigits),
            paidTip = null,
            usedTariffs = meterDetailsDigi.tariffs
        )
    }

    /**
     * Norway firmware always goes to getMeterNor, which ignores detailed. Other firmware builds
     * the base meter from extended status.
     */
    override suspend fun getMeter(detailed: Boolean, useCache: Boolean): Meter {
        val firmware = getFirmware()
        if (firmware.isNorway) {
            return getMeterNor(useCache)
        }

        var digiMeterDetails: MeterDetails? = null
        if (detailed) {
            // Firmware is read again in detailed form only when details are wanted. Meter details
            // are attached only if that firmware supports the status details message, otherwise
            // digiMeterDetails stays null.
            val firmwareDetailed = getFirmware(true)
            if (firmwareDetailed.supportMeterStatusDetails) digiMeterDetails = getMeterDetails(useCache)
        }

        val meterStatusExtendedDigi = meterStatusExtendedCache.get(useCache)
        return Meter(
            status = meterStatusExtendedDigi.status.toTaximeterStatus(),
            tariff = meterStatusExtendedDigi.tariffValue.toDigitaxTariff(),
            farePrice = meterStatusExtendedDigi.fareAmount.toInt().createPrice(moneyDecimalDigits),
            extraPrice = meterStatusExtendedDigi.extraAmount.toInt().createPrice(moneyDecimalDigits),
            tipPrice = meterStatusExtendedDigi.tipAmount.toInt().createPrice(moneyDecimalDigits),
            countingMode = meterStatusExtendedDigi.countingMode,
            details = digiMeterDetails,
            messageID = meterStatusExtendedDigi.messageID
        )
    }

    /**
     * Status comes from NorwayStatus and part payments from the N1 message. The current values
     * subtract what has already been part-paid: a fare of 25000 with 10000 part-paid gives a
     * current fare of 15000 raw units. The status byte is parsed again through MeterState.parse.
     */
    private suspend fun getMeterNor(useCache: Boolean): Meter {
        val firmwareVersion = getFirmware()
        if (!firmwareVersion.isNorway) throw TaximeterAPIException.NotSupported("Not a Norway firmware")

        val norwayStatusDigi = norwayStatusCache.get(useCache = useCache)
        val norwayPartPayment = norPartPaymentsCache.get(useCache = useCache)

        val currentFareValue = norwayStatusDigi.fareAmount.toInt().createPrice(moneyDecimalDigits)
        val currentTripPaymentPart = norwayPartPayment.tripPartPaid.createPrice(moneyDecimalDigits)
        val currentFareDiff = currentFareValue - currentTripPaymentPart

        val currentExtraIncome = norwayStatusDigi.totalExtraIncome.toInt().createPrice(moneyDecimalDigits)
        val currentExtraPartPayment = norwayPartPayment.totalExtraPaid.createPrice(moneyDecimalDigits)

        val currentTipIncome = norwayStatusDigi.currentTipAmount.toInt().createPrice(moneyDecimalDigits)
        val currentTipPartPayment = norwayPartPayment.totalTipPaid.createPrice(moneyDecimalDigits)

        // The top-level farePrice is net of trip part payments, while extraPrice and tipPrice
        // are the gross amounts before part payments.
        return Meter(
            messageID = norwayStatusDigi.messageID,
            status = MeterState.parse(norwayStatusDigi.status.toByte()).toTaximeterStatus(),
            countingMode = norwayStatusDigi.countingMode,
            tariff = norwayStatusDigi.currentTariffBlockNumber.toDigitaxTariff(),
            farePrice = (norwayStatusDigi.fareAmount.toInt() - norwayPartPayment.tripPartPaid).createPrice(moneyDecimalDigits),
            extraPrice = norwayStatusDigi.totalExtraIncome.toInt().createPrice(moneyDecimalDigits),
            tipPrice = norwayStatusDigi.currentTipAmount.toInt().createPrice(moneyDecimalDigits),
            details = MeterDetails(
                driverId = norwayStatusDigi.driverId.toLong().toString(),
                shiftId = norwayStatusDigi.shiftNumber.toString(),
                currentTripId = norwayStatusDigi.tripNumber.toString(),
                startTripId = norwayStatusDigi.receiptNumber.toString(),
                tariffNumber = norwayStatusDigi.currentTariffBlockNumber.toInt(),
                totalNumberOfTrips = norwayStatusDigi.tripNumber.toString(),
                meterStatus = norwayStatusDigi.meterStatus,
                countingMode = norwayStatusDigi.countingMode,
                tariffName = norwayStatusDigi.activeTariffIndex.toInt(),
                totalFare = currentFareValue,
                paidFare = currentTripPaymentPart,
                currentFare = currentFareDiff,
                totalExtra = currentExtraIncome,
                currentExtra = currentExtraIncome - currentExtraPartPayment,
                paidExtra = currentExtraPartPayment,
                totalTip = currentTipIncome,
                currentTip = currentTipIncome - currentTipPartPayment,
                paidTip = currentTipPartPayment,
                usedTariffs = emptyList(),
            )
        )
    }

    private suspend fun getNorPartPayments(useCache: Boolean = true): NorwayPartPayment =
        norPartPaymentsCache.get(useCache = useCache)

    /**
     * A direct request that bypasses meterStatusExtendedCache.
     */
    suspend fun getMeterStatusExtended(): MeterStatusExtended {
        return helper.queueMultiple(listOf(TaximeterRequests.MeterStatExtended()))
            .requireSingle<MeterStatusExtended>()
    }

    suspend fun getMeterStatusDetails(): MeterStatusDetails {
        return helper.queueMultiple(listOf(TaximeterRequests.MeterStatusDetails()))
            .requireSingle<MeterStatusDetails>()
    }

    /**
     * Throws unless the firmware supports detailed status. With useCache, both status caches first
     * get updateIfNecessary. The tariff reads 0 while the meter is stopped, and currentTripId
     * comes from nextClosedTripID, the last trip plus 1.
     */
    suspend fun getTaximeterStatusRecord(useCache: Boolean): TaximeterStatusRecord {
        val firmware = getFirmware(true)
        if (!firmware.supportMeterStatusDetails) {
            throw TaximeterAPIException("Firmware does not support detailed meter status")
        }

        if (useCache) {
            meterStatusExtendedCache.updateIfNecessary()
        }
        val meterStatusExtended = meterStatusExtendedCache.get(useCache)

        if (useCache) {
            meterStatusDetailsCache.updateIfNecessary()
        }
        val meterStatusDetails = meterStatusDetailsCache.get(useCache)

        // The odometer has no cache; every call asks the meter.
        val odometerValue = getOdometer()

        return TaximeterStatusRecord(
            currentTariff = if (meterStatusExtended.status == MeterState.Stopped) {
                0
            } else {
                meterStatusExtended.tariffValue.toInt()
            },
            currentTripId = nextClosedTripID(),
            totalNumberOfTrips = meterStatusDetails.totalNumberOfTrips.toInt(),
            priceToPay = createPrice(
                meterStatusExtended.fareAmount.toInt(),
                moneyDecimalDigits
            ),
            totalPriceOfTrip = createPrice(
                meterStatusDetails.fareAmount.toInt(),
                moneyDecimalDigits
            ),

            // Prefer the total distance when the firmware reports it
            totalDistance = odometerValue.totalDistance ?: odometerValue.distance,
            currentTime = meterStatusDetails.currentTime,
            countingMode = meterStatusExtended.countingMode
        )
    }

    /**
     * andReset is sent as 1 or 0. SVE06 reports only distance and speed, so totalDistance is not
     * passed there. SVM05 and NOR05 also report maximum speed and totals. Any failure, type checks
     * included, is wrapped once more as "Failed to get odometer value" with the cause attached.
     */
    private suspend fun getOdometer(andReset: Boolean = false): OdometerValue {
        try {
            val firmware = getFirmware()

            return when (firmware.firmware) {
                DigitaxFirmware.SVE06 -> {
                    val responses = helper.queueMultiple(
                        listOf<Request>(
                            TaximeterRequests.GetOdometer((if (andReset) 1 else 0).toUInt8())
                        )
                    )
                    // Exactly one response of the expected type is accepted
                    val data = if (responses.all.isEmpty()) {
                        null
                    } else {
                        if (responses.all.size > 1) {
                            throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                        }
                        if (responses.all.size <= 0) {
                            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                        }
                        val single: TaximeterMessageData = responses.all[0]
                        if (single !is CurrentOdometerValue.SVE06) {
                            throw TaximeterAPIException("Response is of wrong type " + single.javaClass.kotlin.simpleName
                                    + ", expected " + CurrentOdometerValue.SVE06::class.simpleName + ".")
                        }
                        single
                    } ?: throw TaximeterAPIException("No response from taximeter client")
                    data.run {
                        OdometerValue(
                            distance = Distance(meters = distanceInMeters ),
                            speed = Speed(metersPerHour = speedInMetersPerHour)
                        )
                    }
                }

                DigitaxFirmware.SVM05, DigitaxFirmware.NOR05 -> {
                    val responses = helper.queueMultiple(
                        listOf<Request>(TaximeterRequests.GetOdometer((if (andReset) 1 else 0).toUInt8())
                        )
                    )
                    // Exactly one response of the expected type is accepted
                    val data = if (responses.all.isEmpty()) {
                        null
                    } else {
                        if (responses.all.size > 1) {
                            throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                        }
                        if (responses.all.size <= 0) {
                            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                        }
                        val single: TaximeterMessageData = responses.all[0]
                        if (single !is CurrentOdometerValue.SVM05) {
                            throw TaximeterAPIException("Response is of wrong type " + single.javaClass.kotlin.simpleName
                                    + ", expected " + CurrentOdometerValue.SVM05::class.simpleName + ".")
                        }
                        single
                    } ?: throw TaximeterAPIException("No response from taximeter client")
                    data.run {
                        OdometerValue(
                            distance = Distance(meters = distanceInMeters),
                            speed = Speed(metersPerHour = speedInMetersPerHour),
                            maxSpeed = Speed(metersPerHour = maxSpeedInMetersPerHour),
                            totalDistance = Distance(totalDistance),
                            totalDistanceHired = Distance(meters = totalDistanceHired)
                        )
                    }
                }
            }

        }
        catch (e: Exception) {
            throw TaximeterAPIException("Failed to get odometer value", e)
        }
    }

    /**
     * Reads the extended last-trip cache with useCache false and converts it with the current
     * money digits. init and reFetchCaches load that cache only on Norway firmware.
     */
    override suspend fun getLastClosedTrip(): EndedTrip {
        return lastCompletedTripExCache.get(false).run {
            EndedTrip.from(this, moneyDecimalDigits)
        }
    }

    private suspend fun getLastCompletedTripEx(): TripDetailEx {
        return helper.queueMultiple(listOf(
            TaximeterRequests.LastCompletedTripDetailsEx()
        ))
        .requireSingle<TripDetailEx>()
    }

    /**
     * Turns a price into the meter's integer units by scaling to the configured digits and moving
     * the decimal point: 12.50 gives 1250 with Cents and 12500 with Mills. roundToInt absorbs
     * floating error, so a product such as 1234.9999999999998 still becomes 1235.
     */
    private fun Price.normalizeToDigitaxDecimalDigits(): UInt32 {
        return UInt32(
            when (moneyDecimalDigits) {
                MoneyDecimalDigits.Cents -> scaleBy(2).amount.toDouble() * 100
                MoneyDecimalDigits.Mills -> scaleBy(3).amount.toDouble() * 1000
                MoneyDecimalDigits.None -> scaleBy(0).amount.toDouble()
            }.roundToInt()
        )
    }

    override suspend fun startTrip(
        tariff: Tariff,
        initialPrice: Price?,
    ): ActiveTrip = with(helper) {

        // Only the integer part is compared, so 99999.99 passes and 100000 fails. A null price
        // counts as 0.
        if ((initialPrice?.amount?.intValue() ?: 0) > 99999) {
            throw TaximeterAPIException("Max initial price allowed is 99999")
        }
        // A null price is sent as 0. Otherwise it is normalised, so 45.00 becomes 4500 with Cents.
        val digitaxInitialPrice =
            initialPrice?.let { initialPrice.normalizeToDigitaxDecimalDigits() } ?: UInt32(0)

        // Ping leads the first batch. For a fixed-price tariff, that batch is SetFixedPrice plus a
        // status read, and the first reply must show the meter hired. The list is then cleared, so
        // the tariff batch goes without Ping. For a rolling tariff, Ping travels with SetTariff.
        val queue: MutableList<Request> = arrayListOf(TaximeterRequests.Ping())

        // A fixed price trip is set up and checked before the tariff is set
        if (tariff.fixedPrice) {
            queue += TaximeterRequests.SetFixedPrice(digitaxInitialPrice.toString(), false)
            queue += TaximeterRequests.MeterStatExtended()
            with(queueMultiple(queue)) {
                if (all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${all.size}")
                }

                val reply = all[0]

                if (reply is MeterStatusExtended) {
                    if (reply.status.isNotHired) {
                        throw TaximeterAPIException("Failed to start the taximeter with tariff $tariff. Status is ${reply.status}")
                    }
                } else {
                    throw TaximeterAPIException("Response is of wrong type ${reply::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.")
                }
            }
            queue.clear()
        }

        queue += TaximeterRequests.SetTariff(
            tariff.value.toByte(),
            digitaxInitialPrice,
            false
        )
        queue += TaximeterRequests.MeterStatExtended()

        val response = queueMultiple(queue)

        // The last MeterStatusExtended decides, so earlier replies in the batch do not matter. No
        // status, or a status that is not hired, aborts.
        val result = response.all.filterIsInstance<MeterStatusExtended>().lastOrNull()
        val meter = result?.toMeter(moneyDecimalDigits)

        if (meter == null || meter.status.isNotHired()) {
            throw TaximeterAPIException("Failed to start the taximeter with tariff $tariff. Status is ${meter?.status}")
        }

        // After a Norway trip starts, part payments are reloaded so that later extras and fares
        // start from the new trip's values.
        if (getFirmware().isNorway) {
            norPartPaymentsCache.update()
        }

        // The result takes the next trip id from the cached last trip and a detailed meter read.
        ActiveTrip(nextClosedTripID(), getMeter(true))
    }

    /**
     * Builds a Norway-style receipt. General information, Norway status and part payments are read
     * with useCache false before paying. The payment then goes through partPaymentNorway whatever
     * the firmware, after which details and status are read again. Trip, receipt and hired values
     * come from the status before payment; start price, tariff fare and wait price come from the
     * status after. For example, a start of 4000 and a fare of 15000 give a tariff part of 11000
     * raw units.
     */
    override suspend fun partPaymentEx(
        payment: Payment,
        amountPrice: Price,
        stopTaximeterAfterPayment: Boolean,
    ): PaymentReceipt {

        val generalInformation = generalInformationCache.get(false)
        val norwayStatus = norwayStatusCache.get(false)
        val norPartPayments = norPartPaymentsCache.get(false)

        partPaymentNorway(payment, amountPrice, stopTaximeterAfterPayment)

        val meterStatusDetails = meterStatusDetailsCache.get(false)
        val norwayStatusFresh = norwayStatusCache.get(false)

        val startPrice =
            Price(
                moneyDecimalDigits.convertToBigDecimal(
                    norwayStatusFresh.tripStartPrice.intValue()
                )
            )
        val tariffStartPrice = Price(
            moneyDecimalDigits.convertToBigDecimal(
                norwayStatusFresh.fareAmount.intValue() - norwayStatusFresh.tripStartPrice.intValue()
            )
        )
        val waitPrice = createPrice(
            norwayStatusFresh.totalExtraIncome.intValue(),
            moneyDecimalDigits
        )
        // Adds the fare and extra-1 part payments read before this payment, so 5000 and 300 give
        // 5300 raw units.
        val totalToBePaid = norPartPayments.tripPartPaid + norPartPayments.tripExtras1Paid
        val currentTime = meterStatusDetails.currentTime
        // The trip started the hired time before the taximeter's current time
        val tripStartTimeCalendar = GregorianCalendar()
        tripStartTimeCalendar.time = meterStatusDetails.currentTime.asDate
        // For example, a meter time of 12:30:00 with hiredTime 900 gives 12:15:00.
        tripStartTimeCalendar.add(Calendar.SECOND, -norwayStatusFresh.hiredTime.intValue())
        val tripStartTime = tripStartTimeCalendar.time

        // The long gets one implied decimal and then two places, so 120 becomes 12.0 and then
        // 12.00.
        val vatPercent =
            BigDecimal.valueOf(norwayStatusFresh.vatPercent.longValue(), 1).setScale(
                2
            )

        return DefaultPaymentReceipt(
            tripId = norwayStatus.tripNumber,
            receiptId = norwayStatus.receiptNumber,
            carId = generalInformation.vehicleID,
            driverId = norwayStatus.driverId.intValue().toString(),
            fareStartDate = tripStartTime,
            fareEndDate = currentTime.asDate,
            fareActiveDistance = norwayStatus.hiredDistance,
            fareActiveTime = Duration(norwayStatus.hiredTime.longValue()),
            fareStartPrice = startPrice,
            farePrice = tariffStartPrice,
            fareExtraPrice = waitPrice,
            fareVatRate = vatPercent,
            fareSumPrice = startPrice + tariffStartPrice + waitPrice,
            paidPaymentType = payment,
            paidFairAmount = amountPrice,
            paidExtra = payment.extras,
            paidTipAmount = payment.tip,
            paidPreviouslyAmount = Price(moneyDecimalDigits.convertToBigDecimal(totalToBePaid)),
            isPartPayment = true,
            taximeterVersion = generalInformation.version
        )
    }

    /**
     * Chooses the path by firmware; both paths return the meter after the payment.
     */
    override suspend fun partPayment(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): Meter {
        return if (getFirmware().isNorway) {
            partPaymentNorway(payment, amountPrice, stopTaximeterAfterPayment)
        } else {
            partPaymentSweden(payment, amountPrice, stopTaximeterAfterPayment)
        }
    }

    /**
     * The log shows tip and amount both as prices and as normalised values. The batch wraps the
     * payment in key presses: K2 and K4, then printing and payment setup from paymentHelper, then
     * DoPartPayment with the normalised amount, then K4, which waits for meter readiness only for
     * card payments.
     */
    private suspend fun partPaymentSweden(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment: Boolean): Meter {
        log.debug("DigitaxTaximeterAPI", "Part payment: " +
            "\n  Payment:${payment.asString()} " +
                "\n    ReceiptFooter: \"${payment.receiptFooter}\" " +
                "\n    Tip: ${payment.tip.debugString()} - ${payment.tip.normalizeToDigitaxDecimalDigits()} - ${moneyDecimalDigits} " +
                "\n  Amount: ${amountPrice.debugString()} - ${amountPrice.normalizeToDigitaxDecimalDigits()} - ${moneyDecimalDigits} " +
                "\n  Stop taximeter after payment: $stopTaximeterAfterPayment")

        val requests = ArrayList<Request>()

        requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K2)))
        requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K4)))

        requests.addAll(paymentHelper.createPrintWithPaymentRequests(payment))
        requests.addAll(paymentHelper.createSetPaymentRequests(payment))

        requests.add(SwedishRequests.DoPartPayment(amount = amountPrice.normalizeToDigitaxDecimalDigits()))

        val useCreditCard = payment is Payment.CreditCard
        requests.add(
            TaximeterRequests.KeyboardPressKey(
                DeviceKey.press(DeviceKey.K4),
                waitForMeterStatusReady = useCreditCard,
            )
        )

        // The trip keeps running unless it should stop. The confirming key is K4 for cards and OP
        // otherwise, and it waits for meter readiness when the trip continues. Stopping adds one
        // more OP, which always waits.
        val hireInProgressRequired = !stopTaximeterAfterPayment
        if (useCreditCard) {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.K4),
                    waitForMeterStatusReady = hireInProgressRequired,
                )
            )
        } else {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.OP),
                    waitForMeterStatusReady = hireInProgressRequired,
                )
            )
        }

        if (stopTaximeterAfterPayment) {
            requests.add(
                TaximeterRequests.KeyboardPressKey(
                    DeviceKey.press(DeviceKey.OP),
                    waitForMeterStatusReady = true,
                )
            )
        }

        // The spooler reset and the extras clear follow the payment. The status read goes last, so
        // it reflects all of them.
        requests.add(TaximeterRequests.PrinterSpoolerReset())

        val extrasPersistOnPartPayment = getFirmware().extrasPersistOnPartPayment
        if (extrasPersistOnPartPayment && payment.extras.isNotEmpty()) {
            // HHST/DIGITAX by default removes selected extras on payment,
            // but some versions doesn't reset extras and requires this to clear extras
            requests.add(TaximeterRequests.SetExtra(amount = UInt32(0), index = 5))
        }
        requests.add(TaximeterRequests.MeterStatExtended())

        // Cleared before sending, so the local extras are gone even if the batch then fails.
        lastExtrasToDisplay = emptyList()

        val responses = helper.queueMultiple(requests)
        val meterStatExtended = responses.all.lastOrNull { it is MeterStatusExtended } as? MeterStatusExtended
            ?: throw TaximeterAPIException("Missing expected response MeterStatusExtended")

        // A meter that keeps running must still be hired; a stopped one must be stopped
        when (hireInProgressRequired) {
            // For example, stopTaximeterAfterPayment = true makes hireInProgressRequired false, so
            // any state but Stopped fails; false requires Hired.
            false -> if (meterStatExtended.status.isNotStopped) throw TaximeterAPIException("Failed to do part payment, state is ${meterStatExtended.status}")
            true ->  if (meterStatExtended.status.isNotHired) throw TaximeterAPIException("Failed to do part payment, state is ${meterStatExtended.status}")
        }

        return meterStatExtended.toMeter(moneyDecimalDigits)
    }

    /**
     * Extras go first as one SetExtra total, which on Norway firmware also includes extras already
     * part-paid. When the trip should continue, resumeTrip runs afterwards, but the returned meter
     * is the one read before resuming.
     */
    private suspend fun partPaymentNorway(payment: Payment, amountPrice: Price, stopTaximeterAfterPayment : Boolean): Meter {
        val requests = mutableListOf<Request>()
        requests.add(createExtraRequest(payment.extras))
        // Sums only this payment's extras, without the part-paid extras that the SetExtra total
        // adds.
        val totalExtrasPrice = payment.extras.fold(Price.ZERO) { total, extra -> total + extra.price }
        // Sent in normalised units: 150.00, 10.00 and 35.00 become 15000, 1000 and 3500 with
        // Cents.
        val numCentsToPaySent = amountPrice.normalizeToDigitaxDecimalDigits().toInt()
        val numCentsTipSent = payment.tip.normalizeToDigitaxDecimalDigits().toInt()
        val numCentsExtrasSent = totalExtrasPrice.normalizeToDigitaxDecimalDigits().toInt()
        // 0 = cash, 1 = card and all other payment types
        val paymentMethod = when (payment) {
            is Payment.CreditCard -> 1.toUInt8()
            is Payment.Cash -> 0.toUInt8()
            is Payment.PrepaidBadge -> 1.toUInt8()
            is Payment.NoPay -> 1.toUInt8()
        }
        requests.add(NorwayDoPartPayment(numCentsToPaySent, numCentsTipSent, numCentsExtrasSent, cashOrCredit=paymentMethod))
        requests.add(TaximeterRequests.MeterStatExtended())

        // Is this needed?
        lastExtrasToDisplay = listOf()
        val responses = helper.queueMultiple(requests)

        val last= responses.all.lastOrNull { it is MeterStatusExtended }
        val meterStatusExtendedResponse = last as MeterStatusExtended
        val meter = meterStatusExtendedResponse.toMeter(moneyDecimalDigits)

        if(stopTaximeterAfterPayment)
        {
            return meter
        }

        resumeTrip()

        return meter
    }


    /**
     * Builds the receipt for ending a Norway trip. amountToPay subtracts earlier part payments
     * from the fare read before the trip ends: a fare of 20000 with 5000 part-paid gives 15000 raw
     * units. firmware holds that Norway status. The start price comes from a status read after
     * ending, and farePrice is the trip fare minus that start price.
     */
    override suspend fun endTripEx(payment: Payment): PaymentReceipt {
        val firmware = norwayStatusCache.get()
        val norWayPartPayments = norPartPaymentsCache.get(false)
        val amountToPay = firmware.fareAmount.toInt() - norWayPartPayments.tripPartPaid
        val trip = endTripNor(payment)

        val statusPartPayedTrip = norwayStatusCache.get(false)

        // vatPercent is in tenths of a percent, so 250 becomes 25.0 and then 25.00.
        // paidPreviouslyAmount adds the part-paid fare and the paid extras.
        val receipt = DefaultPaymentReceipt(
            tripId = firmware.tripNumber,
            receiptId = firmware.receiptNumber,
            carId = trip.carID,
            driverId = trip.driverID,
            fareStartDate = trip.startDate,
            fareEndDate = trip.endDate,
            fareActiveDistance = firmware.hiredDistance,
            fareActiveTime = Duration(firmware.hiredTime.toLong()),
            fareStartPrice = Price((moneyDecimalDigits.convertToBigDecimal(statusPartPayedTrip.tripStartPrice.toInt()))),
            farePrice = trip.farePrice.minus(Price((moneyDecimalDigits.convertToBigDecimal(statusPartPayedTrip.tripStartPrice.toInt())))),
            fareExtraPrice = trip.extraPrice,
            fareVatRate = BigDecimal.valueOf(firmware.vatPercent.toLong(),1).setScale(2),
            fareSumPrice = trip.farePrice.plus(trip.extraPrice),
            paidPaymentType = payment,
            paidFairAmount = createPrice(amountToPay, moneyDecimalDigits),
            paidExtra = payment.extras,
            paidTipAmount = payment.tip,
            paidPreviouslyAmount = createPrice(norWayPartPayments.tripPartPaid + norWayPartPayments.tripExtras1Paid, moneyDecimalDigits),
            isPartPayment = false,
            taximeterVersion = getFirmware()
        )

        return receipt
    }

    override suspend fun endTrip(payment: Payment): EndedTrip {
        // Swedish and Norwegian meters end trips differently.
        return if (!getFirmware().isNorway) {
            endTripSweden(payment)
        } else {
            endTripNor(payment)
        }
    }

    /**
     * Sends K4, printing and payment setup, an extra OP for card payments, OP to execute, then the
     * last trip details and a spooler reset. Exactly one reply, a TripDetail, is accepted, so the
     * other requests must add no reply.
     */
    @Throws(TaximeterAPIException::class)
    private suspend fun endTripSweden(payment: Payment): EndedTrip {
        val requests = mutableListOf<Request>()

        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K4))

        requests += paymentHelper.createPrintWithPaymentRequests(payment)
        requests += paymentHelper.createSetPaymentRequests(payment)

        if (payment is Payment.CreditCard) {
            requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP))
        }

        // Execute payment
        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP))

        requests += TaximeterRequests.LastCompletedTripDetails()

        requests += TaximeterRequests.PrinterSpoolerReset()

        val responses = helper.queueMultiple(requests)
        // Expects at most one response, which must be the trip details
        val data: TripDetail? = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
            val item = responses.all[0]
            if (item !is TripDetail) {
                throw TaximeterAPIException("Response is of wrong type ${item::class.simpleName}, expected ${TripDetail::class.simpleName}.")
            }
            item
        }
        val response = data ?: throw TaximeterAPIException("No response from taximeter client")

        return EndedTrip.from(response, moneyDecimalDigits)
    }

    @Throws(TaximeterAPIException::class)
    private suspend fun endTripNor(payment: Payment): EndedTrip {
        val requests = mutableListOf<Request>()

        if (payment.tip.amount > BigDecimal.ZERO) {
            requests += TaximeterRequests.SetTips(payment.tip.normalizeToDigitaxDecimalDigits())
        }

        requests += createExtraRequest(payment.extras)

        when (payment) {
            is Payment.Cash -> {
                // Cash is sent as a credit card payment with an all-zero number
                requests += TaximeterRequests.setPaymentModeCreditCard("00000000000000000000", "0000")
            }

            is Payment.CreditCard -> {
                // Masked digits are replaced, e.g. X*X 0102030405X becomes 1*1 0102030405X
                val cardNumber = payment.cardNumber.replace('X', '1')
                requests += TaximeterRequests.setPaymentModeCreditCard(cardNumber, "0000")
            }

            is Payment.PrepaidBadge -> {
                requests += TaximeterRequests.setPaymentModeCreditCard("2222222222220000", "0000")
            }

            else -> {
                requests += TaximeterRequests.setPaymentModeCreditCard("3333333333330000", "0000")
            }
        }

        // Execute payment/end trip
        requests += TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP), waitForMeterStatusReady = true)

        requests += TaximeterRequests.LastCompletedTripDetails()

        val responses = helper.queueMultiple(requests)
        // Expects at most one response, which must be the trip details
        val data: TripDetail? = if (responses.all.isEmpty()) {
            null
        } else {
            if (responses.all.size > 1) {
                throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
            }
            if (responses.all.size <= 0) {
                throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
            val item = responses.all[0]
            if (item !is TripDetail) {
                throw TaximeterAPIException("Response is of wrong type ${item::class.simpleName}, expected ${TripDetail::class.simpleName}.")
            }
            item
        }
        val response = data ?: throw TaximeterAPIException("No response from taximeter client")

        return EndedTrip.from(response, moneyDecimalDigits)
    }

    /**
     * Null is sent as 0. Values above Int.MAX_VALUE keep their 32 bits through toInt, so
     * 3000000000u becomes -1294967296.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun setBookingID(bookingID: UInt?) {
        helper.queueNoResponse(SwedishRequests.SetBookingId(bookingId = UInt32((bookingID ?: 0u).toInt())))
    }

    /**
     * If the meter is already stopped, the current meter is returned with no key press. If hired,
     * OP is pressed with a wait for meter readiness, and an uncached detailed read confirms the
     * stop. Any other state throws.
     */
    @Throws(TaximeterAPIException::class)
    override suspend fun stopTrip(): Meter {
        val statusRequestList = listOf(
            TaximeterRequests.MeterStatExtended()
        )
        val statusResponses = helper.queueMultiple(statusRequestList)
        if (statusResponses.all.size <= 0) {
            throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${statusResponses.all.size}")
        }
        val statusResponse = statusResponses.all[0]
        if (statusResponse !is MeterStatusExtended) {
            throw TaximeterAPIException("Response is of wrong type ${statusResponse::class.simpleName}, expected ${MeterStatusExtended::class.simpleName}.")
        }
        val status = statusResponse.status.toTaximeterStatus()
        when {
            status == TaximeterStatus.Stopped -> {
                return statusResponse.toMeter(this.moneyDecimalDigits)
            }
            status != TaximeterStatus.Hired -> {
                throw TaximeterAPIException("Failed to stop trip. Taximeter is not in hired state")
            }
            // Else continue
        }

        val stopRequestList = listOf(
            TaximeterRequests.KeyboardPressKey(
                key = DeviceKey.press(DeviceKey.OP),
                waitForMeterStatusReady = true
            )
        )
        helper.queueMultiple(stopRequestList)

        // Verify meter status is STOPPED
        val meter = getMeter(detailed = true, useCache = false)
        log.debug("DigitaxTaximeterAPI", "Meter stopped: $meter")
        if (meter.status.isNotStopped()) {
            throw TaximeterAPIException("Failed to stop trip. Request succeeded but meter was never set to stopped.")
        }

        return meter
    }

    /**
     * A hired meter is returned as it is. A stopped meter gets a long press to resume, K2 on
     * Norway firmware and K4 on others, and the first reply must show it hired. Other states
     * throw.
     */
    override suspend fun resumeTrip(): Meter {
        val statuses = helper.queueMultiple(listOf(TaximeterRequests.MeterStatExtended()))

        if (statuses.all.size <= 0) {
            throw TaximeterAPIException(
                "Not enough responses from taximeter client, wanted index 0 but size is only ${statuses.all.size}"
            )
        }
        val statusData = statuses.all[0]
        if (statusData !is MeterStatusExtended) {
            throw TaximeterAPIException(
                "Response is of wrong type ${statusData.javaClass.kotlin.simpleName}, " +
                    "expected ${MeterStatusExtended::class.simpleName}."
            )
        }
        val statusMessage: MeterStatusExtended = statusData

        return when (val status = statusMessage.status.toTaximeterStatus()) {
            TaximeterStatus.Hired -> statusMessage.toMeter(moneyDecimalDigits)

            TaximeterStatus.Stopped -> {
                val version = getFirmware()
                val statusRequests = if (version.isNorway) {
                    listOf(
                        TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K2)),
                        TaximeterRequests.MeterStatExtended(),
                    )
                } else {
                    listOf(
                        TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K4)),
                        TaximeterRequests.MeterStatExtended(),
                    )
                }
                val response = helper.queueMultiple(statusRequests)
                if (response.all.size <= 0) {
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only ${response.all.size}"
                    )
                }
                val responseData = response.all[0]
                if (responseData !is MeterStatusExtended) {
                    throw TaximeterAPIException(
                        "Response is of wrong type ${responseData.javaClass.kotlin.simpleName}, " +
                            "expected ${MeterStatusExtended::class.simpleName}."
                    )
                }
                val responseStatusMessage: MeterStatusExtended = responseData
                if (responseStatusMessage.status.isNotHired) {
                    throw TaximeterAPIException("Failed to resume trip. " +
                            "Request succeeded but meter was never set to hired.")
                }
                responseStatusMessage.toMeter(moneyDecimalDigits)
            }

            else -> throw TaximeterAPIException(
                "Failed to stop trip. Taximeter is not in stopped state"
            )
        }
    }

    /**
     * Reads the state fresh. A stopped meter gets a long K4 before the tariff requests and OP
     * after them. Fixed-price tariffs need a price and set it before the tariff; rolling tariffs
     * must not get one. The tariff is always set with a zero start amount. Exactly one reply, the
     * closing status read, is accepted.
     */
    override suspend fun changeTariff(tariff: Tariff, fixedPrice: Price?): Meter {
        val requests = mutableListOf<Request>()
        val status = getMeterStatus()

        if (status.isStopped) {
            requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.longPress(DeviceKey.K4)))
        }

        if (tariff.fixedPrice) {
            if (fixedPrice == null) {
                throw TaximeterAPIException("Fixed price tariff without fixed price provided not allowed")
            }

            val normalizedPrice = fixedPrice.normalizeToDigitaxDecimalDigits()
            requests.add(TaximeterRequests.SetFixedPrice(normalizedPrice.toString()))
            requests.add(
                TaximeterRequests.SetTariff(tariff.value.toByte(), UInt32(0))
            )
        } else {
            if (fixedPrice != null) {
                throw TaximeterAPIException("Rolling tariff with fixed price provided not allowed")
            }

            requests.add(
                TaximeterRequests.SetTariff(tariff.value.toByte(), UInt32(0))
            )
        }

        // Only continue after stopping
        if (status.isStopped) {
            // Continue
            requests.add(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.OP)))
        }

        requests.add(TaximeterRequests.MeterStatExtended())
        val responses = helper.queueMultiple(requests)

        val responseMessage: MeterStatusExtended? = if (responses.all.isEmpty()) {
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
            val data = responses.all[0]
            if (data !is MeterStatusExtended) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, " +
                        "expected ${MeterStatusExtended::class.simpleName}."
                )
            }
            data
        }
        if (responseMessage == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }

        return responseMessage.toMeter(moneyDecimalDigits)
    }

    override suspend fun setExtras(extras: List<ExtraItem>): Meter {
        val responses = helper.queueMultiple(
            listOf(
                createExtraRequest(extras),
                TaximeterRequests.MeterStatExtended(),
            )
        )

        // Set as soon as the batch returns, before the reply is checked, so a failed check still
        // keeps the new list.
        lastExtrasToDisplay = extras
        val responseMessage: MeterStatusExtended? = if (responses.all.isEmpty()) {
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
            val data = responses.all[0]
            if (data !is MeterStatusExtended) {
                throw TaximeterAPIException(
                    "Response is of wrong type ${data.javaClass.kotlin.simpleName}, " +
                        "expected ${MeterStatusExtended::class.simpleName}."
                )
            }
            data
        }
        if (responseMessage == null) {
            throw TaximeterAPIException("No response from taximeter client")
        }

        return responseMessage.toMeter(moneyDecimalDigits)
    }

    /**
     * Sums the extras: 20.00 plus 15.00 gives 35.00. On Norway firmware tripExtras1Paid, converted
     * by createPrice, is added. The integer part of the total is checked against 99999, and the
     * total is sent as extra index 5 in normalised units, 3500 with Cents.
     */
    private suspend fun createExtraRequest(extras: List<ExtraItem>): Request {
        // On Norway firmware the part payments already paid as extra 1 are added to the total.
        val total = extras.fold(Price.ZERO) { acc, extra ->
            acc + extra.price
        }.let { item ->
            if (getFirmware().isNorway) {
                val partPayments = norPartPaymentsCache.get()
                item + createPrice(partPayments.tripExtras1Paid, moneyDecimalDigits)
            } else {
                item
            }
        }
        // Now check the value to make sure it's not going to be too big.
        if (total.amount.toInt() > 99999) {
            throw TaximeterAPIException("Total extras is too big, max is 99999")
        }

        val digitaxTotal = total.normalizeToDigitaxDecimalDigits()
        return TaximeterRequests.SetExtra(digitaxTotal, 5)
    }

    internal val extras: List<ExtraItem>?
        get() = lastExtrasToDisplay

    /**
     * Stores the new modes and applies them at once.
     */
    override suspend fun setLightControl(lightsControl: LightsControl) {
        this.lightsControl = lightsControl
        updateLights()
    }

    /**
     * Sends the lights directly, then stores them. updateLights reads the stored values only in
     * Manual mode, on the next state, driver or mode change.
     */
    override suspend fun setLights(lights: TaximeterLights) {
        helper.queueNoResponse(TaximeterRequests.SetLights(lights))
        lightsRef.set(lights)
    }

    /**
     * Each light follows its own mode. Sdk derives it from meterStateCache, Manual takes the last
     * setLights value, and other modes send null. With Sdk for both lights: ForHire gives roof on,
     * and extra on only when driverId is not 0; Hired gives roof off and extra on; Stopped gives
     * roof null and extra off. The result is sent without waiting for a reply.
     */
    private suspend fun updateLights() {
        val lightsRequested = lightsRef.get()
        val roofLight: Boolean? = when (lightsControl.roofLightMode) {
            LightMode.Sdk -> when (meterStateCache) {
                MeterState.ForHire -> true
                MeterState.Idle -> false
                MeterState.Hired -> false
                MeterState.Stopped -> null
                MeterState.SpecialFunction -> null
                null -> false
            }
            LightMode.Manual -> lightsRequested.roofLight
            else -> null
        }
        val extraLight: Boolean? = when (lightsControl.extraLightMode) {
            LightMode.Sdk -> {
                when (meterStateCache) {
                    MeterState.ForHire -> driverId != 0
                    MeterState.Idle -> true
                    MeterState.Hired -> true
                    null, MeterState.Stopped -> false
                    MeterState.SpecialFunction -> true
                }
            }
            LightMode.Manual -> lightsRequested.extraRoofLight
            else -> null
        }

        // Call SetLights to set the lights.
        val newLights = TaximeterLights(
            roofLight = roofLight,
            extraRoofLight = extraLight,
        )
        helper.queueNoResponse(TaximeterRequests.SetLights(newLights))
    }

    /**
     * Exactly one printer status reply is accepted. Ready and Busy map directly. OutOfLine checks
     * power, paper, lever and responsiveness in that order, so a printer both powered off and out
     * of paper reports POWER_OFF, and one with none of these flags reports NOT_RESPONDING.
     */
    override suspend fun getPrinterStatus(): PrinterStatus {
        val taximeterStatus = helper.queueMultiple(listOf(TaximeterRequests.GetPrinterStatus()))
            .let {
                if (it.all.isEmpty()) {
                    null
                } else if (it.all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                } else if (it.all.size > 0) {
                    it.all[0]
                } else {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${it.all.size}")
                }
            }.let {
                if (it == null) {
                    null
                } else if (it is com.landavik.digitax.core.api.digitax.messages.PrinterStatus) {
                    it
                } else {
                    throw TaximeterAPIException("Response is of wrong type ${it::class.simpleName}, expected ${com.landavik.digitax.core.api.digitax.messages.PrinterStatus::class.simpleName}.")
                }
            } ?: throw TaximeterAPIException("No response from taximeter client")
        return when (taximeterStatus.status) {
            com.landavik.digitax.core.api.digitax.messages.PrinterStatus.Status.Ready -> PrinterStatus.READY
            com.landavik.digitax.core.api.digitax.messages.PrinterStatus.Status.Busy -> PrinterStatus.BUSY
            com.landavik.digitax.core.api.digitax.messages.PrinterStatus.Status.OutOfLine -> when {
                taximeterStatus.poweredOff() -> PrinterStatus.POWER_OFF
                taximeterStatus.missingPaper() -> PrinterStatus.OUT_OF_PAPER
                taximeterStatus.paperLeverIsOpen() -> PrinterStatus.LEVER_IS_OPEN
                taximeterStatus.notResponding() -> PrinterStatus.NOT_RESPONDING
                else -> PrinterStatus.NOT_RESPONDING
            }
        }
    }

    /**
     * The processed data, feed margin included, must fit in 2048 bytes; larger content throws
     * PrintBufferOverflow with the data in Base64. The spooler is reset before preparing and again
     * after printing, the second time without waiting for a reply.
     */
    override suspend fun print(content: PrintContent) {
        // Get the print content processed according to the Digitax protocol
        val processor = DigitaxPrintContentProcessor()
        content.process(processor)
        val data = processor.dataWithFeedMargin

        // Make sure we don't print beyond the buffer size of the taximeter
        if (data.size > 2048) {
            throw TaximeterAPIException.PrintBufferOverflow(Base64.encode(data.toByteArray()))
        }

        // Queue the requests to the taximeter client in order
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.PrinterPrepare(
                    copies = 1,
                    waitTime = 0,
                    data = data.toByteArray(),
                ),
                TaximeterRequests.PrinterPrint(),
            )
        )

        // Clear the print buffer after finishing if it still exists
        helper.queueNoResponse(TaximeterRequests.PrinterSpoolerReset())
    }

    /**
     * Each report is picked by the number of single K3 presses after the long press: three here,
     * four in printTwoDayShifts, two in printLastSixReceipts and one for a receipt copy. OP then
     * waits for the printer.
     */
    override suspend fun printLastClosedShift() {
        // Open "Last Closed Shift" report
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), waitForPrinterReady = true)
            )
        )
    }

    /**
     * A copy goes through the K3 menu with one press. An original is printed by the
     * PrintLastTripTicket request.
     */
    override suspend fun printLastTripReceipt(printAsCopy: Boolean) {
        if (printAsCopy) {
            helper.queueMultiple(
                listOf(
                    TaximeterRequests.PrinterSpoolerReset(),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), waitForPrinterReady = true)
                )
            )
        } else {
            helper.queueMultiple(
                listOf(
                    TaximeterRequests.PrinterSpoolerReset(),
                    TaximeterRequests.PrintLastTripTicket(),
                )
            )
        }
    }

    override suspend fun printTwoDayShifts() {
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), waitForPrinterReady = true)
            )
        )
    }

    override suspend fun printLastSixReceipts() {
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), waitForPrinterReady = true)
            )
        )
    }

    /**
     * Presses K1 and K3 together after a spooler reset.
     */
    override suspend fun printPoliceReport() {
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K1, DeviceKey.K3)),
            )
        )
    }


    /**
     * Picks the header reader by firmware; NOR05 has none.
     */
    internal suspend fun getTransporterHeaderSweden(): TransporterHeader {
        return when (getFirmware().firmware) {
            DigitaxFirmware.SVM05 -> getTransporterHeaderSVM05()
            DigitaxFirmware.SVE06 -> getTransporterHeaderSVE06()
            DigitaxFirmware.NOR05 -> throw TaximeterAPIException("Firmware doesn't support transporter header")
        }
    }

    // Retries up to two times before the exception is passed on
    internal suspend fun getTransporterHeaderSVM05(retryNo : Int = 0): TransporterHeader {
        // The calls run with retryNo 0, 1 and 2, so the meter is asked three times before the last
        // TaximeterAPIException is rethrown. Exceptions of other types pass through without a
        // retry. The reply must be one DataBlob, which is parsed as a TransporterHeader.
        try {
            val responses = helper.queueMultiple(SetupRequests.readTransporterHeader().toList())
            val data: DataBlob? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (responses.all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                }
                val first = responses.all[0]
                if (first !is DataBlob) {
                    throw TaximeterAPIException("Response is of wrong type " + first::class.simpleName + ", expected " + DataBlob::class.simpleName + ".")
                }
                first
            }
            if (data == null) {
                throw TaximeterAPIException("No response from taximeter client")
            }
            val mapper = MessageMapper()
            val dataReader = BinaryReader(data.data)
            return mapper.read(TransporterHeader::class, dataReader, true)
        }
        catch (e : TaximeterAPIException) {
            log.warn("DigitaxTaximeterAPI", "Exception receiving receipt header, retrying... $e")
            if(retryNo < 2) {
                return getTransporterHeaderSVM05(retryNo + 1)
            }
            else {
                throw e
            }
        }
    }

    // Retries up to two times before the exception is passed on
    internal suspend fun getTransporterHeaderSVE06(retryNo : Int = 0): TransporterHeader {
        // Opens a ReceiptHeader file transfer, reads it and sets the transfer type back to None,
        // all in one batch. Exactly one FileData reply is accepted, and retries work as in
        // getTransporterHeaderSVM05.
        try {
            val responses = helper.queueMultiple(
                listOf(
                    SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.ReceiptHeader),
                    SetupRequests.GetFileData(SetupRequests.DeviceFiletype.ReceiptHeader),
                    SetupRequests.SetupFileTransfer(SetupRequests.DeviceFiletype.None)
                )
            )
            val data: FileData? = if (responses.all.isEmpty()) {
                null
            } else {
                if (responses.all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (responses.all.size <= 0) {
                    throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only " + responses.all.size)
                }
                val first = responses.all[0]
                if (first !is FileData) {
                    throw TaximeterAPIException("Response is of wrong type " + first::class.simpleName + ", expected " + FileData::class.simpleName + ".")
                }
                first
            }
            if (data == null) {
                throw TaximeterAPIException("No response from taximeter client")
            }
            val mapper = MessageMapper()
            val dataReader = BinaryReader(data.data)
            return mapper.read(TransporterHeader::class, dataReader, true)
        }
        catch (e : TaximeterAPIException) {
            log.warn("DigitaxTaximeterAPI", "Exception receiving receipt header, retrying... $e")
            if(retryNo < 2) {
                return getTransporterHeaderSVE06(retryNo + 1)
            }
            else {
                throw e
            }
        }
    }

    suspend fun keyboardEnabled(enabled: Boolean, disabledTimeout: Int = 0) {
        // The timeout is clamped to 0..255 and stored in a byte: 300 becomes 255, which is byte
        // -1, and -5 becomes 0. It is sent only when disabling.
        val timeout = disabledTimeout.coerceIn(0, 255).toByte()
        val request = if (enabled) {
            TaximeterRequests.KeyboardEnable()
        } else {
            TaximeterRequests.KeyboardDisable(timeout)
        }
        helper.queueRequests(listOf(request))
    }

    suspend fun keyboardEchoState(enabled: Boolean) {
        val request = if (enabled) {
            TaximeterRequests.KeyboardSetEchoStateOn()
        } else {
            TaximeterRequests.KeyboardSetEchoStateOff()
        }
        helper.queueNoResponse(request)
    }

    /**
     * Sends K2 and K4 as a single press, without waiting for a reply.
     */
    override suspend fun turnOff() {
        helper.queueNoResponse(TaximeterRequests.KeyboardPressKey(DeviceKey.press(DeviceKey.K2, DeviceKey.K4)))
    }

    /**
     * Connects the empty-shift behaviour to this API: shift data and lists come from the meter
     * through helper, and uploads go to shiftAPI.
     */
    private inner class DigitaxEmptyShiftDelegate(
        private val shiftAPI: DigitaxShiftAPI,
    ) : DigitaxEmptyShiftBehaviour.Delegate {
        /**
         * Set true by clearShift and false by getEmptiedShifts.
         */
        private var invalidateEmptiedShifts = false

        /**
         * The report is fetched before the try, so a missing or wrong reply fails with
         * requireSingle's message. Inside the try, an IllegalArgumentException is reported as
         * unparseable, and every other exception, the NOR05 refusal included, is rewrapped as not
         * enough data.
         */
        override suspend fun downloadShiftData(bucket: Byte): ShiftData {
            val binaryData =
                helper.queueMultiple(
                    listOf(
                        SwedishRequests.GetShiftReport(
                            bucket = bucket,
                        ),
                    ),
                ).requireSingle<BinaryData>()
            val mapper = MessageMapper()
            return try {
                // NOR05 firmware cannot download shift data. On SVM05 and SVE06 the parsed shift
                // also gets the raw bytes through allData, whichever branch returns.
                when (getFirmware().firmware) {
                    DigitaxFirmware.SVM05 ->
                        mapper.read<ShiftData.SVM05>(ShiftData.SVM05::class, BinaryReader(binaryData.data), true)
                    DigitaxFirmware.SVE06 ->
                        mapper.read<ShiftData.SVE06>(ShiftData.SVE06::class, BinaryReader(binaryData.data), true)
                    DigitaxFirmware.NOR05 ->
                        throw TaximeterAPIException("Firmware doesn't support downloading shift data from taximeter.")
                }.apply { allData = binaryData.data }
            } catch (ex: IllegalArgumentException) {
                throw TaximeterAPIException("Could not parse shift data. Exception: $ex")
            } catch (ex: Exception) {
                throw TaximeterAPIException("Could not parse shift data, not enough data. Exception: $ex")
            }
        }

        /**
         * Marks the bucket emptied on the meter without waiting for a reply.
         */
        override suspend fun clearShift(bucket: Byte) {
            helper.queueNoResponse(
                SwedishRequests.SetShiftEmptied(
                    bucket = bucket,
                ),
            )
            invalidateEmptiedShifts = true
        }

        /**
         * Reuses the shift list for up to 20 s.
         */
        override suspend fun getShiftList(): ShiftList = ensureUpdatedShiftList(20 * 1_000L)

        /**
         * If every bucket byte is non-zero, the answer is true without looking at the list.
         * Otherwise, firmware without a shift list answers false. With a list, shift list 101,
         * 102, 103 and shift 102 give index 1. A shift missing from the list gives index -1, and
         * an IllegalArgumentException from isBucketEmptied yields false.
         */
        override suspend fun isShiftEmptied(shiftID: UInt32): Boolean {
            val emptiedShifts = getEmptiedShifts()
            val isNoneEmptied = emptiedShifts.buckets.all { bucket -> bucket.toInt() != 0 }
            if(isNoneEmptied) { return true }

            val version = getFirmware()
            if (!version.supportGetShiftList) { return false }

            // The bucket index of a shift is its position in the shift list
            val shiftList = ensureUpdatedShiftList(20000L)
            val allShiftIDs   = shiftList.toList()
            val shiftIndex = allShiftIDs.indexOf(shiftID)
            return try {
                emptiedShifts.isBucketEmptied(index = shiftIndex)
            } catch (e: IllegalArgumentException) {
                log.error("DigitaxTaximeterAPI", "Error checking if bucket is emptied. " +
                "Exception: $e"
                )
                false
            }
        }

        /**
         * An SVE06 upload needs the vehicle id from general information and the organisation
         * number and name from the transporter header; an empty number stops the upload. An SVM05
         * upload sends the data alone and wraps any failure. Other ShiftData types are not
         * uploaded.
         */
        override suspend fun uploadShift(shiftData: ShiftData) {
            if(shiftData is ShiftData.SVE06) {
                val generalInformation = try {
                    getGeneralInformation()
                } catch (taximeterException: TaximeterAPIException) {
                    throw UploadShiftException.Taximeter("Failed to upload shift. Could not resolve general information.", taximeterException)
                }

                val header = try {
                    transporterHeaderCache.get(useCache = true)
                } catch (taximeterException: TaximeterAPIException) {
                    throw UploadShiftException.Taximeter("Failed to upload shift. Could not get general information.", taximeterException)
                }

                val organizationNumber = header.organisationNumber
                if (organizationNumber.isEmpty()) {
                    throw UploadShiftException.Taximeter(
                        msg = "Could not parse organization number from receipt header data. Receipt header data: $header"
                    )
                }

                val organizationName = header.organizationName
                try {
                    shiftAPI.uploadShiftDataSVE06(
                        shiftData = shiftData,
                        vehicleId = generalInformation.vehicleID,
                        organizationId = organizationNumber,
                        organizationName = organizationName.trim()
                    )
                } catch (apiException: UploadShiftAPIException) {
                    throw UploadShiftException.API("Failed to upload SVE06 shift data", apiException)
                }

            } else if (shiftData is ShiftData.SVM05) {
                try {
                    shiftAPI.uploadShiftDataSVM05(shiftData)
                } catch (apiException: UploadShiftAPIException) {
                    throw UploadShiftException.API("Failed to upload SVM05 shift data: ", apiException)
                } catch (e: Exception) {
                    throw UploadShiftException.API("Unexpected exception: Failed to upload SVM05 shift data\n", e)
                }
            }
        }

        /**
         * Passes a freshness of 0, so the list is fetched again unless it was stored in the same
         * millisecond.
         */
        override suspend fun getEmptiedShifts(): EmptiedShifts {
            invalidateEmptiedShifts = false
            return  ensureUpdatedEmptiedShifts(0L).also { emptiedShift ->
                println("getEmptiedShifts():\n$emptiedShift")
            }
        }
    }

    /**
     * Gives paymentHelper access to localization, price normalisation and the firmware's
     * extras-with-VAT flag.
     */
    private inner class PaymentHelperDelegate: DigitaxPaymentHelper.Delegate {
        override suspend fun getTaximeterStrings(): TaximeterLocalization {
            return getLocalization()
        }

        override suspend fun normalizeToDigitaxDecimalDigits(price: Price): UInt32 {
            return price.normalizeToDigitaxDecimalDigits()
        }

        override suspend fun isExtrasWithVATSupported(): Boolean {
            val version = getFirmware()
            return version.supportExtrasWithVat
        }
    }

    /**
     * Reads the meter clock directly and accepts exactly one CurrentTime reply.
     */
    override suspend fun getTime(): CurrentTime =
        helper.queueMultiple(listOf(SetupRequests.GetClock())).requireSingle<CurrentTime>()

    override suspend fun getTotalFare(): Price {
        // A meter that is for hire has no running fare.
        if (getMeterStatus().isForHire) return Price.ZERO
        // Otherwise the fare is read directly, with exactly one CurrentFare reply, and converted
        // with the current money digits.
        return helper.queueMultiple(listOf(TaximeterRequests.GetCurrentFare()))
            .requireSingle<CurrentFare>()
            .let { createPrice(it.amount.toInt(), moneyDecimalDigits) }
    }

    /**
     * Forwarded unchanged to digitaxShiftAPI.
     */
    suspend fun downloadTariff(
        taximeterVersion: String,
        vehicleID: String,
        organizationNumber: String,
        crc: String,
    ) = digitaxShiftAPI.downloadTariff(
        taximeterVersion,
        vehicleID,
        organizationNumber,
        crc,
    )

    // Expects exactly one response of type T; no response at all is an error too.
    private inline fun <reified T : TaximeterMessageData> Responses.requireSingle(): T {
        // T is reified, so the type check runs at runtime: with T = CurrentFare, a single
        // CurrentTime reply throws with both class names. More than one reply is rejected before
        // any type check.
        val data: TaximeterMessageData? =
            if (all.isEmpty()) {
                null
            } else {
                if (all.size > 1) {
                    throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                }
                if (all.size <= 0) {
                    throw TaximeterAPIException(
                        "Not enough responses from taximeter client, wanted index 0 but size is only ${all.size}",
                    )
                }
                val item: TaximeterMessageData = all[0]
                if (item !is T) {
                    throw TaximeterAPIException(
                        "Response is of wrong type ${item.javaClass.kotlin.simpleName}, expected ${T::class.simpleName}.",
                    )
                }
                item
            }
        return (data ?: throw TaximeterAPIException("No response from taximeter client")) as T
    }
}

/**
 * Log category shared by this file's debug and info messages; the one warning that uses TAG
 * carries the same text.
 */
private const val LogCategory = "DigitaxTaximeterAPI"
