package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Bluetooth
import com.torlatro.sdk.feature.cardreader.bluetooth.BluetoothScanner
import com.torlatro.sdk.feature.cardreader.bluetooth.ScanResult
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.util.UUID

internal val Log.Companion.readerScanner: Log by lazy { Log.get("ReaderScanner") }

/**
 * The service the V2 and V3 readers advertise, which their Bluetooth Low Energy scan filters on.
 */
internal val DATECS_BLE_READER_SERVICE: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

/**
 * The device class of a V1 reader on Bluetooth classic (uncategorized).
 */
internal const val DATECS_V1_DEVICE_CLASS = 0x1F00

/**
 * Scans for readers of one model and lets the user pick one: [State.Done] holds the chosen device.
 */
internal interface ReaderScanner {
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    enum class Error {
        Cancelled,
        Failed,
    }

    sealed class State {
        object Initial : State()
        object BluetoothDisabled : State()
        object InitializingScanner : State()
        class Scanning(val devices: List<Device>, val scanner: BluetoothScanner) : State()

        /**
         * The scanner thread is ending; [nextState] follows once it has.
         */
        class StoppingScanner(val nextState: State) : State()
        class Done(val device: Device) : State()
        class Failed(val error: Error) : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        object Start : Action()
        object Stop : Action()

        /**
         * Choose the scanned device with this address.
         */
        class Select(val tag: String) : Action()

        sealed class Internal : Action() {
            class ScannerStarted(val scanner: BluetoothScanner) : Internal()
            class DeviceFound(val scanResult: ScanResult, val isPowerOn: Boolean) : Internal()
            class DeviceLost(val scanResult: ScanResult) : Internal()
            object ReaderConnectionAvailable : Internal()
            object BluetoothDisabled : Internal()
            object ScannerThreadStopped : Internal()
        }

        override fun toString(): String = javaClass.simpleName
    }

    companion object {
        /**
         * V1 readers are found on Bluetooth classic, V2 and V3 on Bluetooth Low Energy.
         */
        fun create(
            readerModel: ReaderModel,
            bluetooth: Bluetooth,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
        ): ReaderScanner = ReaderScannerImpl(
            bluetooth = bluetooth,
            configuration = when (readerModel) {
                ReaderModel.DatecsV1 -> ClassicReaderScannerConfiguration(readerModel, DATECS_V1_DEVICE_CLASS)
                else -> BleReaderScannerConfiguration(readerModel, DATECS_BLE_READER_SERVICE)
            },
            readerConnectionAvailabilityChecker = readerConnectionAvailabilityChecker,
        )
    }
}
