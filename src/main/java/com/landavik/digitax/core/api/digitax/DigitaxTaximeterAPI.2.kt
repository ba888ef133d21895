package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.Request
import com.landavik.digitax.core.api.digitax.messages.FileData
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.requests.NorwayCommands
import com.landavik.digitax.core.api.digitax.requests.NorwayGetStatus
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.api.digitax.requests.SetupRequests
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex

/**
 * Digitax-backed TaximeterAPI. Each CachedValue provider queues requests through the helper and
 * turns the replies into one typed message. The branches split on whether the firmware is
 * Norwegian.
 */
class DigitaxTaximeterAPI private constructor(
    private val taximeterConfig: TaximeterConfig,
    private val taximeterClient: DigitaxTaximeterClient,
    private val digitaxShiftAPI: DigitaxShiftAPI,
    overrideEmptyShiftBehaviour: DigitaxEmptyShiftBehaviour?,
    private val scope: CoroutineScope,
) : TaximeterAPI() {

    private val supportedFeatures = TaximeterAPI.SupportedFeatures(true)

    private val helper = TaximeterClientHelper(taximeterClient)

    private val paymentHelper = DigitaxPaymentHelper(PaymentHelperDelegate())

    /**
     * The default behaviour is built only when no override is passed, so an override also replaces
     * its delegate and its use of the scope.
     */
    private val emptyShiftBehaviour = overrideEmptyShiftBehaviour ?: DigitaxEmptyShiftBehaviour(DigitaxEmptyShiftDelegate(digitaxShiftAPI), scope)

    private var lastExtrasToDisplay: List<ExtraItem> = emptyList()

    private val _alarmFlow: MutableSharedFlow<Boolean> = MutableSharedFlow()
    /**
     * Without replay or buffer, emit suspends until every current subscriber takes the value.
     * Values emitted with no subscriber are lost. distinctUntilChanged runs per collector, so each
     * collector skips only its own repeats.
     */
    private val alarmFlow: Flow<Boolean> = _alarmFlow.asSharedFlow().distinctUntilChanged()

    /**
     * One extra buffer slot with DROP_OLDEST means tryEmit never fails or suspends. If a collector
     * falls behind, only the newest unread key is kept and the older one is lost.
     */
    private val _keyboardKeyFlow: MutableSharedFlow<DeviceKey> = MutableSharedFlow(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val keyboardFlow: SharedFlow<DeviceKey> = _keyboardKeyFlow.asSharedFlow()

    private var _connectionState: MutableStateFlow<ConnectionState> = MutableStateFlow(ConnectionState())

    private var lightsControl: LightsControl = LightsControl()
    /**
     * Kept in an AtomicReference so a read or a swap of the lights value is atomic across threads.
     */
    private val lightsRef = AtomicReference(TaximeterLights())

    /**
     * On Norwegian firmware the provider yields null without any request to the meter.
     */
    private val transporterHeaderCache = CachedValue(
        provider =  {
            // Only Swedish firmware is asked for a transporter header
            if (getFirmware().isNorway) {
                null
            } else {
                getTransporterHeaderSweden()
            }
        }
    )
    private val taximeterIdCache = CachedValue(
        provider =  {
            if (getFirmware().isNorway) {
                val responses = helper.queueMultiple(listOf(
                    SetupRequests.GetTaximeterId()
                ))

                // Replies that are not FileData are ignored. If several files arrive, the last one
                // wins. With none, the provider yields null instead of throwing.
                val lastFile = responses.all.lastOrNull {
                    it is FileData
                } as? FileData ?: return@CachedValue null

                // Norwegian firmware returns the id as plain file text, not the structured id
                // parsed in the other branch.
                lastFile.toText()
            } else {
                val requests = mutableListOf<Request>()

                requests += SetupRequests.readTaximeterId()

                val responses = helper.queueMultiple(requests)

                val lastFile = responses.all.lastOrNull {
                    it is FileData
                } as? FileData ?: return@CachedValue null

                // Null when the file cannot be read as a taximeter id. Otherwise the numeric id is
                // returned as text, the same type as the Norwegian branch.
                lastFile.toTaximeterId()?.id?.toString()
            }
        }
    )
    private val taximeterChecksumsCache = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                SetupRequests.SetupFilesChecksum()
            ))

            when {
                // The checks run in order: empty throws, then more than one throws. So the next
                // branch only ever sees exactly one response.
                responses.all.isEmpty() -> throw TaximeterAPIException("No response from taximeter client")
                responses.all.size > 1 -> throw TaximeterAPIException("Unexpected multiple responses from taximeter, only one expected.")
                responses.all.size > 0 -> {
                    val message = responses.all[0]

                    // A single reply of another type is rejected, and the message names both the
                    // received and the expected class.
                    if (message is TaximeterChecksums) message
                    else throw TaximeterAPIException("Response is of wrong type ${message::class.simpleName}, expected ${TaximeterChecksums::class.simpleName}.")
                }
                else -> throw TaximeterAPIException("Not enough responses from taximeter client, wanted index 0 but size is only ${responses.all.size}")
            }
        }
    )
    /**
     * The first argument differs between caches: 10_000L here, 1_000L for the status caches.
     * Caches created without it use whatever CachedValue defaults to.
     */
    private var generalInformationCache = CachedValue(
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
     * Same single-reply rule as the checksum cache: none, several or the wrong type throws
     * TaximeterAPIException.
     */
    private val meterStatusExtendedCache = CachedValue(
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
    private val meterStatusDetailsCache = CachedValue(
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
     * Same single-reply rule, for the NorwayStatus reply to NorwayGetStatus.
     */
    private val norwayStatusCache = CachedValue(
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
     * Same single-reply rule, expecting a NorwayPartPayment reply to GetN1Message.
     */
    private val norPartPaymentsCache = CachedValue(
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
     * Same single-reply rule, expecting TripDetail.
     */
    private val lastCompletedTripCache = CachedValue(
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
     * Same single-reply rule, expecting TripDetailEx.
     */
    private val lastCompletedTripExCache = CachedValue(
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

    private val openedShiftDetailsCache = CachedValue(
        provider =  {
            val responses = helper.queueMultiple(listOf(
                TaximeterRequests.OpenedShiftDetail()
            ))

            when {
                // Unlike the other caches, an empty reply yields null here instead of throwing, so
                // callers must handle a missing value. More than one reply or a wrong type still
                // throws.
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
     * Starts as null, so observers see null until taximeter information is first published.
     */
    private var _taximeterInformationState = MutableStateFlow<TaximeterInformation?>(null)
    override val taximeterInformationState: StateFlow<TaximeterInformation?> = _taximeterInformationState.asStateFlow()

    /**
     * Two separate locks, so holding one does not block code that only needs the other.
     */
    private val emptiedShiftsMutex = Mutex()
    private val shiftListMutex = Mutex()

}
