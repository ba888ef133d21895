package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterClient
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MoneyDecimalDigits
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.messages.TripDetailEx
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.DigitaxVersion
import com.landavik.digitax.core.api.digitax.model.ExceptionMessageData
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.PrinterStatus
import com.landavik.digitax.core.model.TaximeterInformation
import com.landavik.digitax.core.util.Retry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

public class DigitaxTaximeterAPI : TaximeterAPI {

    /**
     * Passes null for the fourth constructor argument.
     */
    constructor(
        taximeterConfig: TaximeterConfig,
        taximeterClient: DigitaxTaximeterClient,
        digitaxShiftAPI: DigitaxShiftAPI,
        scope: CoroutineScope,
    ) : this(taximeterConfig, taximeterClient, digitaxShiftAPI, null, scope)

    internal val taximeterClient: DigitaxTaximeterClient

    private val scope: CoroutineScope

    override val supportedFeatures: TaximeterAPI.SupportedFeatures

    private var taximeterInformation: TaximeterInformation? = null

    override val alarmFlow: Flow<Boolean>

    private val keyboardFlow: SharedFlow<DeviceKey>

    fun getKeyboardFlow(): SharedFlow<DeviceKey> = keyboardFlow

    private val lastCompletedTripCache: CachedValue<TripDetail>

    private val lastCompletedTripExCache: CachedValue<TripDetailEx>

    private val openedShiftDetailsCache: CachedValue<OpenedShiftDetails>

    private var generalInformationCache: CachedValue<GeneralInformation>

    private var _connectionState: MutableStateFlow<ConnectionState>
    val connectionState: StateFlow<ConnectionState> get() = _connectionState.asStateFlow()

    val vehicleId: String
        get() = generalInformationCache.value?.vehicleID ?: ""

    val driverId: Int
        get() = generalInformationCache.value?.driverID?.intValue() ?: 0

    private val moneyDecimalDigits: MoneyDecimalDigits
        get() = generalInformationCache.value?.moneyDecimalDigits ?: MoneyDecimalDigits.Cents

    private var _taximeterInformationState: MutableStateFlow<TaximeterInformation?>
    val taximeterInformationState: StateFlow<TaximeterInformation?>

    private fun setTaximeterInformation(value: TaximeterInformation?) {
        // Null is ignored, so once the state holds information it never goes back to null.
        if (value == null) return
        taximeterInformation = value
        updateTaximeterInformation(value)
    }

    private fun updateTaximeterInformation(value: TaximeterInformation) {
        _taximeterInformationState.update { value }
    }

    private suspend fun waitForConnection() {
        // Up to 3 attempts, each cut off after 10 s, so about 30 s at most before giving up.
        val result = Retry.upTo<GeneralInformation>(3) { progress ->
            log.debug(LogCategory, "Waiting for connection... ${progress.progress}")
            withTimeout(10000L) {
                progress.success(taximeterClient.getGeneralInformation())
            }
        }
        // A failed retry yields null here, so general information is applied only after a
        // successful call. Without it, vehicleId, driverId and moneyDecimalDigits fall back to
        // their defaults.
        result.onFail { null }?.let { generalInformation ->
            onGeneralInfo(generalInformation)
        }
    }

    override suspend fun init() {
        coroutineScope {
            waitForConnection()

            log.debug(LogCategory, "ensureLastEndedTrip()")
            lastCompletedTripCache.updateOrThrow()

            // The cast throws ClassCastException if the firmware is not a DigitaxVersion, which
            // aborts init.
            val firmware = getFirmware() as DigitaxVersion
            if (firmware.isNorway) {
                lastCompletedTripExCache.updateOrThrow()
            }

            log.debug(LogCategory, "getOpenShift()")
            openedShiftDetailsCache.update()

            val printerStatus = getPrinterStatus()
            // Only POWER_OFF aborts init. In that case start() is never reached and no events are
            // consumed.
            if (printerStatus == PrinterStatus.POWER_OFF) {
                throw TaximeterAPIException.PrinterOffline()
            }

            start()
        }
    }

    /**
     * Launches on the class scope, not the caller's, so init returns without waiting for the event
     * loop.
     */
    fun start() {
        log.debug(LogCategory, "Start Taximeter")
        scope.launch {
            try {
                log.debug(LogCategory, "Taximeter event consumer worker started")
                var previous: DigitaxTaximeterEvent? = null
                for (event in taximeterClient.getTaximeterEventChannel()) {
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
                    // Each event gets its own coroutine in the outer scope, so handlers can
                    // overlap and finish out of order. The loop never waits for a handler.
                    scope.launch { handleEvent(event, lastEvent, this@DigitaxTaximeterAPI) }
                    previous = event
                }
                // Reached only when the event channel is closed.
                log.debug(LogCategory, "Stopping taximeter event listener...")
            } catch (e: CancellationException) {
                log.info(LogCategory, "Taximeter event consumer worker cancelled")
            } catch (e: Exception) {
                log.error(LogCategory, "Error taximeter event listener: $e.")
            }
        }
        startConnectionListeners()
    }

}

private const val LogCategory = "DigitaxTaximeterAPI"
