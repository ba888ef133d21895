package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.messages.EmptiedShifts
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftList
import com.landavik.digitax.core.api.digitax.messages.TaximeterChecksums
import com.landavik.digitax.core.api.digitax.messages.TransporterHeader
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.model.ExtraItem
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.Shift
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.model.TaximeterLights
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * The constructor is private, so instances come only from create(), which always passes a non-null
 * empty-shift behaviour even though the constructor would accept null.
 */
class DigitaxTaximeterAPI private constructor(
    config: TaximeterConfig,
    client: DigitaxTaximeterClient,
    api: DigitaxShiftAPI,
    behaviour: DigitaxEmptyShiftBehaviour? = null,
    scope: CoroutineScope,
) : TaximeterAPI() {

    companion object {
        const val MAX_AMOUNT = 99999
        const val RECEIPT_HEADER_EMPTY_MAX_RETRIES = 2
        private const val TAG = "DigitaxTaximeterAPI"

        /**
         * Arguments are passed by position and the parameter names differ from the constructor's,
         * so keep this order in step with the constructor signature.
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

    private val taximeterConfig: TaximeterConfig
    val taximeterClient: DigitaxTaximeterClient
    private val digitaxShiftAPI: DigitaxShiftAPI
    private val scope: CoroutineScope
    private val supportedFeatures: SupportedFeatures
    private val helper: TaximeterClientHelper
    private val paymentHelper: DigitaxPaymentHelper
    private val emptyShiftBehaviour: DigitaxEmptyShiftBehaviour
    private var lastExtrasToDisplay: List<ExtraItem>

    //TODO: either refactor to read attribute from the flow or use StateFlow
    private var currentShift: Shift?

    // Caches
    private var emptiedShiftsCache: EmptiedShifts?
    private var emptiedShiftsCacheUpdatedMs: Long
    private var shiftListCache: ShiftList?
    private var shiftListCacheUpdatedMs: Long

    private var meterStateCache: MeterState?

    //TODO: Add mutex alarmFlow, keyboardFlow, connectionState
    private val _alarmFlow: MutableSharedFlow<Boolean>
    private val alarmFlow: Flow<Boolean>

    private val _keyboardKeyFlow: MutableSharedFlow<DeviceKey>
    private val keyboardFlow: SharedFlow<DeviceKey>

    /**
     * Declared var: anything that captured this flow before a reassignment keeps observing the old
     * instance.
     */
    private var _connectionState: MutableStateFlow<ConnectionState>

    private var taximeterInformation: TaximeterInformation?

    // LightsControl, see getLightsControl
    private var lightsControl: LightsControl?

    // TaximeterLights, see getTaximeterLights
    private val lightsRef: AtomicReference<TaximeterLights>

    // Digitax caches
    private val transporterHeaderCache: CachedValue<TransporterHeader>
    private val taximeterIdCache: CachedValue<String>
    private val taximeterChecksumsCache: CachedValue<TaximeterChecksums>
    /**
     * lateinit: unlike the val caches, which the language forces to be set during construction,
     * reading this before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var generalInformationCache: CachedValue<GeneralInformation>
    private val meterStatusExtendedCache: CachedValue<MeterStatusExtended>
    private val meterStatusDetailsCache: CachedValue<MeterStatusDetails>
    private val norwayStatusCache: CachedValue<NorwayStatus>
    private val norPartPaymentsCache: CachedValue<NorwayPartPayment>
    private val lastCompletedTripCache: CachedValue<TripDetail>
    private val lastCompletedTripExCache: CachedValue<TripDetailEx>
    private val openedShiftDetailsCache: CachedValue<OpenedShiftDetails>

    /**
     * Also var, so the same rule applies: a reassignment leaves earlier collectors on the old
     * instance.
     */
    private var _taximeterInformationState: MutableStateFlow<TaximeterInformation>
    private val taximeterInformationState: StateFlow<TaximeterInformation>

    // Mutex to ensure thread safety for the caches
    private val emptiedShiftsMutex: Mutex
    /**
     * A kotlinx.coroutines Mutex is not reentrant, so a coroutine that already holds this lock and
     * locks it again suspends forever. There is one lock per cache, so the shift list and emptied
     * shifts can be refreshed without waiting on each other.
     */
    private val shiftListMutex: Mutex
}
