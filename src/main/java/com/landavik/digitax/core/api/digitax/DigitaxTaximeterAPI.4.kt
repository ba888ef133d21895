package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.TaximeterConfig
import com.landavik.digitax.core.UpdateMethod
import com.landavik.digitax.core.api.Event
import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.client.ConnectionState
import com.landavik.digitax.core.api.digitax.client.DigitaxTaximeterEvent
import com.landavik.digitax.core.api.digitax.messages.GeneralInformation
import com.landavik.digitax.core.api.digitax.messages.MeterStatusChange
import com.landavik.digitax.core.api.digitax.messages.MeterStatusDetails
import com.landavik.digitax.core.api.digitax.messages.MeterStatusExtended
import com.landavik.digitax.core.api.digitax.messages.OpenedShiftDetails
import com.landavik.digitax.core.api.digitax.messages.ShiftDetails
import com.landavik.digitax.core.api.digitax.model.TaximeterMessageData
import com.landavik.digitax.core.api.digitax.requests.NorwayStatus
import com.landavik.digitax.core.misc.log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DigitaxTaximeterAPI(
    private val taximeterConfig: TaximeterConfig,
) : TaximeterAPI() {
    class MeterUpdateFailedException : Exception("failed to update meter")
    class EmptyResponseException : Exception("empty response from updateMeterStatusExtended")

    override val scope = CoroutineScope(SupervisorJob())
    private val taximeterTcpClient = DigitaxTcpClient(
        taximeterHost = taximeterConfig.host,
        taximeterPort = taximeterConfig.port,
    )
    private var _connectionState = MutableStateFlow(ConnectionState())
    override val connectionState: StateFlow<ConnectionState?> get() = _connectionState

    /**
     * Must be assigned before the polling loop first finds the meter unresponsive, or Kotlin
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var generalInformationCache: CachedValue<GeneralInformation>
    /**
     * The supplier turns a failed or empty status read into MeterUpdateFailedException, and a
     * stored value stays valid for the configured meter update interval.
     */
    private val meterStatusExtendedCache = CachedValue(
        supplier = {
            taximeterTcpClient
                .updateMeterStatusExtended()
                .getOrNull() ?: throw MeterUpdateFailedException()
        },
        validCacheTimeProvider = { taximeterConfig.meterUpdateIntervalMs }
    )
    /**
     * A failed Norway status read falls back to NorwayStatus.DUMMY rather than throwing, and the
     * cache validity time is zero.
     */
    private val norwayStatusCache = CachedValue(
        supplier = {
            taximeterTcpClient
                .updateNorwayStatus()
                .getOrNull() ?: NorwayStatus.DUMMY
        },
        validCacheTimeProvider = { 0 }
    )

    private fun startConnectionListeners() {
        // Starting with every flag true makes the first pass poll normally instead of probing with
        // general information.
        _connectionState.update { ConnectionState(true, true, true, true) }

        scope.launch {
            while (isActive) {
                try {
                    // The wait comes first, so the first request goes out one full interval after
                    // start.
                    delay(taximeterConfig.meterUpdateIntervalMs)

                    // an unresponsive meter is probed with a general information request
                    if (_connectionState.value.isUnresponsive) {
                        generalInformationCache.updateOrThrow()
                    } else {
                        val firmware = getFirmware()
                        if (firmware.isNorway) {
                            // Norway status is requested at most once every 10 seconds, whatever
                            // the loop interval; with a 3000 ms interval that is about every
                            // fourth pass.
                            if (norwayStatusCache.timeSinceLastCache() >= 10_000L) {
                                norwayStatusCache.get(forceUpdate = false)
                            }
                        } else {
                            when (taximeterConfig.meterUpdateMethod) {
                                UpdateMethod.Simple,
                                UpdateMethod.Detailed -> meterStatusExtendedCache.updateOrThrow()
                                else -> {}
                            }
                        }
                    }
                    // Reached only when the request above threw no TaximeterAPIException.
                    updateConnectionState(connectionResponse = true)

                    // refresh printer status while it is reported offline
                    if (_connectionState.value.isPrinterOffline) {
                        getPrinterStatus()
                    }
                } catch (e: TaximeterAPIException) {
                    // only TaximeterAPIException is handled here, everything else propagates
                    updateConnectionState(connectionResponse = false)
                    log.warn(TAG, "TaximeterAPIException: Error requesting meter status: $e\n${e.stackTraceToString()}")
                }
            }
        }

        scope.launch {
            // Running under the SupervisorJob keeps a failing observer from cancelling the polling
            // loop.
            launch { taximeterTcpClient.observeConnectionState() }
        }
    }

    override fun stop() {
        _connectionState.update { ConnectionState() }
    }

    /**
     * A null argument keeps the previous value of that flag.
     */
    private suspend fun updateConnectionState(hwResponse: Boolean? = null, connectionResponse: Boolean? = null, printerOnline: Boolean? = null) {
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

    private suspend fun mapToEvent(taximeterEvent: DigitaxTaximeterEvent<TaximeterMessageData>): Event<Any>?{
        val value = when (taximeterEvent.messageData) {
            is OpenedShiftDetails -> taximeterEvent.messageData.toShift()
            is ShiftDetails -> taximeterEvent.messageData.toShift()
            is MeterStatusChange -> null
            is MeterStatusExtended -> {
                // Outside Detailed mode, the extended status is what produces the meter event.
                if (taximeterConfig.meterUpdateMethod != UpdateMethod.Detailed) {
                    getMeter(syncToDisplay = false)
                } else null
            }
            is MeterStatusDetails -> {
                // In Detailed mode only detail messages produce a meter, and it is synced to the
                // display.
                if (taximeterConfig.meterUpdateMethod == UpdateMethod.Detailed) {
                    val meter = getMeter(syncToDisplay = true)
                    meter
                } else null
            }
            is NorwayStatus -> getMeter()
            else -> null
        } ?: return null

        return Event<Any>(value, taximeterEvent.managed, taximeterEvent.messageData.messageID)
    }

    companion object {
        const val TAG = "DigitaxTaximeterAPI"
    }
}
