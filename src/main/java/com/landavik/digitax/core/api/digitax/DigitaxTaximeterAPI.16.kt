package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.TaximeterAPI
import com.landavik.digitax.core.api.TaximeterAPIException
import com.landavik.digitax.core.api.digitax.model.DeviceKey
import com.landavik.digitax.core.api.digitax.model.MeterState
import com.landavik.digitax.core.api.digitax.requests.TaximeterRequests
import com.landavik.digitax.core.model.LightMode
import com.landavik.digitax.core.model.LightsControl
import com.landavik.digitax.core.model.PrinterStatus
import com.landavik.digitax.core.model.TaximeterLights
import com.landavik.digitax.core.printer.PrintContent
import com.landavik.digitax.core.util.Base64
import java.util.concurrent.atomic.AtomicReference

class DigitaxTaximeterAPI : TaximeterAPI() {
    private val helper = TaximeterClientHelper()
    private lateinit var lightsControl: LightsControl
    private val lightsRef = AtomicReference(
        TaximeterLights(
            roofLight = false,
            extraRoofLight = false
        )
    )
    private var meterStateCache: MeterState? = null

    override suspend fun setLightControl(lightsControl: LightsControl) {
        // This must be assigned before updateLights reads it. The lights are pushed at once so the
        // new modes take effect.
        this.lightsControl = lightsControl
        updateLights()
    }

    override suspend fun setLights(lights: TaximeterLights) {
        // The stored value is what updateLights uses for lights in Manual mode.
        helper.queueNoResponse(TaximeterRequests.SetLights(lights))
        lightsRef.set(lights)
    }

    private suspend fun updateLights() {
        val lightsRequested = lightsRef.get()
        val roofLight: Boolean? = when (lightsControl.roofLightMode) {
            // In Sdk mode the roof light follows the cached meter state. FIXED and RESTART yield
            // null, which is passed to SetLights for that light as is. Before any state is cached,
            // the light is off.
            LightMode.Sdk -> when (meterStateCache) {
                MeterState.AVAILABLE -> true
                MeterState.ASSIGNED -> false
                MeterState.BUSY -> false
                MeterState.FIXED -> null
                MeterState.RESTART -> null
                null -> false
            }
            // Manual mode replays the last value given to setLights. Before any call, it is false.
            LightMode.Manual -> lightsRequested.roofLight
            else -> null
        }
        val extraLight: Boolean? = when (lightsControl.extraLightMode) {
            LightMode.Sdk -> {
                when (meterStateCache) {
                    // When the meter is available, the extra light is on only while driverId is
                    // nonzero.
                    MeterState.AVAILABLE -> driverId != 0
                    MeterState.ASSIGNED -> true
                    MeterState.BUSY -> true
                    null, MeterState.FIXED -> false
                    MeterState.RESTART -> true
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

    override suspend fun getPrinterStatus(): PrinterStatus {
        val taximeterStatus = helper.queueMultiple(listOf(TaximeterRequests.GetPrinterStatus()))
            .let {
                // Exactly one response is accepted. Zero responses end in "No response from
                // taximeter client", and more than one throws.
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
                // A single response of any other message type throws rather than being mapped.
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
            // The checks run in priority order, so a printer that is powered off reports POWER_OFF
            // even if it also lacks paper. Any flag combination not matched falls back to
            // NOT_RESPONDING.
            com.landavik.digitax.core.api.digitax.messages.PrinterStatus.Status.OutOfLine -> when {
                taximeterStatus.poweredOff() -> PrinterStatus.POWER_OFF
                taximeterStatus.missingPaper() -> PrinterStatus.OUT_OF_PAPER
                taximeterStatus.paperLeverIsOpen() -> PrinterStatus.LEVER_IS_OPEN
                taximeterStatus.notResponding() -> PrinterStatus.NOT_RESPONDING
                else -> PrinterStatus.NOT_RESPONDING
            }
        }
    }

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
                    bytesPerHorizontalStep = 1,
                    stepCount = 0,
                    printContent = data.toByteArray(),
                ),
                TaximeterRequests.PrinterPrint(),
            )
        )

        // Clear the print buffer after finishing if it still exists
        helper.queueNoResponse(TaximeterRequests.PrinterSpoolerReset())
    }

    override suspend fun printLastClosedShift() {
        // Open "Last Closed Shift" report
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), pingAfterPress = true)
            )
        )
    }

    override suspend fun printLastTripReceipt(printAsCopy: Boolean) {
        if (printAsCopy) {
            helper.queueMultiple(
                listOf(
                    TaximeterRequests.PrinterSpoolerReset(),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.longPress(DeviceKey.K3)),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K3)),
                    TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), pingAfterPress = true)
                )
            )
        } else {
            // The original receipt uses a dedicated request, and only a copy goes through the key
            // sequence.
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
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), pingAfterPress = true)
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
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.OP), pingAfterPress = true)
            )
        )
    }

    override suspend fun printPoliceReport() {
        helper.queueMultiple(
            listOf(
                TaximeterRequests.PrinterSpoolerReset(),
                TaximeterRequests.KeyboardPressKey(key = DeviceKey.press(DeviceKey.K1, DeviceKey.K3)),
            )
        )
    }
}
