package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.Event
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.messages.DeviceKeyPressed
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.PrinterStatus
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.messages.TripDetail
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.NorwayPartPayment
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.model.TaximeterInformation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Adapts Digitax messages to the TaximeterAPI: each message first updates cached state and flows,
 * then may be published as an event.
 */
class DigitaxTaximeterAPI(
    initialTaximeterInformation: TaximeterInformation? = null,
    pollForUpdates: Boolean = true,
    logDigitaxCommunication: Boolean = false,
    connectionConfiguration: ConnectionConfiguration,
) : TaximeterAPI() {

    private val _lights = MutableStateFlow(TaximeterLights())
    /**
     * With no replay, key presses reach only current collectors; with collectors present, at most
     * 10 presses are buffered for slow ones.
     */
    private val _keyboardKeyFlow = MutableSharedFlow<DeviceKey>(replay = 0, extraBufferCapacity = 10)

    private val _taximeterInformation = MutableStateFlow(initialTaximeterInformation)
    /**
     * Starts as Disconnected until a connection update arrives.
     */
    private var _connectionState: MutableStateFlow<ConnectionState> =
        MutableStateFlow<ConnectionState>(ConnectionState.Disconnected())
    override val connectionState: StateFlow<ConnectionState> = _connectionState

    override val lights: StateFlow<TaximeterLights> = _lights
    override val keyboardKeyFlow: Flow<DeviceKey> = _keyboardKeyFlow
    override val taximeterInformation: StateFlow<TaximeterInformation?> = _taximeterInformation

    private var generalInformationCache = CachedValue<GeneralInformation>()

    private val meterStatusExtendedCache = CachedValue<MeterStatusExtended>()
    private val meterStatusDetailsCache = CachedValue<MeterStatusDetails>()
    private val norwayStatusCache = CachedValue<NorwayStatus>()
    private val norPartPaymentsCache = CachedValue<NorwayPartPayment>()
    private val lastCompletedTripCache = CachedValue<TripDetail>()

    override suspend fun onTaximeterEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>) {
        // Update the internal state first, then map the message to a public event
        handleInternalTaximeterEvent(taximeterEvent)

        // A TaximeterAPIException during mapping is logged and the message dropped; any other
        // exception propagates. The internal state update above has already taken effect either
        // way.
        val event: Event<Any> = try {
            this.mapToEvent(taximeterEvent) ?: run {
                log.debug(
                    "DigitaxTaximeterAPI",
                    "Taximeter event: ${taximeterEvent.messageData::class.simpleName} ignored, no event mapping."
                )
                // Messages without a public event mapping still update internal state before
                // returning here.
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

    private suspend fun handleInternalTaximeterEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>) {
        when (val messageData = taximeterEvent.messageData) {
            is GeneralInformation -> {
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
                // tryEmit never suspends: a press is dropped when the buffer is full, and lost if
                // nobody is collecting.
                _keyboardKeyFlow.tryEmit(messageData.key)
            }


            is PrinterStatus -> {
                if (messageData.poweredOff()) {
                    // The connection state is updated only when the printer actually goes offline,
                    // so repeated status messages cause no extra updates.
                    if (_connectionState.value.printerOnline) {
                        updateConnectionState(printerOnline = false)
                    }
                } else {
                    // Likewise, it is updated only when the printer comes back online.
                    if (!_connectionState.value.printerOnline) {
                        updateConnectionState(printerOnline = true)
                    }
                }
            }

            else -> {

            }
        }
    }

    private suspend fun onGeneralInfo(messageData: GeneralInformation) {
        // The previous value is read before updateWith replaces it, so the vehicle comparison
        // below sees the old ID.
        val previousGeneralInformation = generalInformationCache.value
        generalInformationCache.updateWith(messageData)
        if (previousGeneralInformation?.vehicleID != messageData.vehicleID) {
            // Vehicle changed or nothing cached yet - re-fetch caches
            reFetchCaches()
        }
        // This runs after the cache update and any re-fetch, on every GeneralInformation message.
        setTaximeterInformation(this.getTaximeterInformation())
        // Driver changed, update the lights
        if (driverId != messageData.driverID.toInt()) {
            updateLights()
        }
    }
}
