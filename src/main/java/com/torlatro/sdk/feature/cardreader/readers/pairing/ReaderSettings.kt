package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import java.util.UUID
import com.torlatro.sdk.commons.util.Log

/**
 * ReaderSettings UseCase interface
 */
internal interface ReaderSettings {
    /**
     * ReaderSettings supported actions
     */
    sealed class Action {
        /**
         * Start
         *
         * @property directPair Start pairing with given type avoiding user intervention
         */
        class Start(val directPair: DirectPairData? = null) : Action() {
            /**
             * The text leaves out directPair, so a Start with a direct-pair request and one
             * without it log the same. Start is a plain class, so two instances with equal values
             * are never equal.
             */
            override fun toString() = "Start"
        }

        /**
         * Stop
         */
        object Stop : Action() {
            /**
             * Stop, like the other object actions, is a singleton, so identity and equality are
             * the same thing.
             */
            override fun toString() = "Stop"
        }

        /**
         * Return
         */
        object Return : Action() {
            override fun toString() = "Return"
        }

        /**
         * Continue with Automatic Pairing workflow
         */
        object Continue : Action() {
            override fun toString() = "Continue"
        }

        /**
         * Continue with [ReaderModel] workflow
         *
         * @property model Selected [ReaderModel]
         */
        class SelectModel(val model: ReaderModel) : Action() {
            /**
             * The model is printed through its own toString.
             */
            override fun toString() = "SelectModel[$model]"
        }

        /**
         * Bond [Device] with given address
         *
         * @property address Address of the reader to connect
         */
        class BondDevice(val address: String) : Action() {
            /**
             * Unlike most actions, the text includes the raw address passed in.
             */
            override fun toString() = "BondDevice[$address]"
        }

        /**
         * Direct Pair was not possible for selected reader
         *
         * Client must change the settings to continue.
         */
        object DirectPairFailed : Action() {
            override fun toString() = "DirectPairFailed"
        }

        /**
         * Reset the Direct Pair request
         */
        object ResetDirectPair : Action() {
            override fun toString() = "ResetDirectPair"
        }

        /**
         * Code has been confirmed on the backend side
         */
        object ConfirmCode : Action() {
            override fun toString() = "ConfirmCode"
        }

        /**
         * Forget a bonded device
         */
        class Forget(val tag: String) : Action() {
            /**
             * The text includes the tag passed in. Two Forget actions with the same tag are still
             * distinct objects, since this is not a data class.
             */
            override fun toString() = "Forget[$tag]"
        }

        /**
         * Try Connect a bonded device
         */
        object ConnectReader : Action() {
            override fun toString() = "ConnectReader"
        }

        /**
         * Show bonded device information
         */
        object Info : Action() {
            override fun toString() = "Info"
        }

        /**
         * Switch to Direct Pair mode without leaving connect reader flow
         *
         * @property directPair Switch to pair with given type avoiding user intervention
         */
        class SwitchToDirectPair(val directPair: DirectPairData) : Action() {
            /**
             * Unlike Start, this text includes the direct-pair data.
             */
            override fun toString() = "SwitchToDirectPair[$directPair]"
        }

        /**
         * [ReadersInfoLoader] [ReadersInfoLoader.State] has changed
         */
        class ReadersInfoLoaderStateChanged(val state: ReadersInfoLoader.State) : Action() {
            /**
             * Only the simple class name of the sub-state is printed, never its fields, so the
             * text stays short whatever the loader holds.
             */
            override fun toString() = "ReadersInfoLoaderStateChanged[${state::class.java.simpleName}]"
        }

        /**
         * [ReaderModelPicker] [ReaderModelPicker.State] has changed
         */
        class ReaderModelPickerStateChanged(val state: ReaderModelPicker.State) : Action() {
            /**
             * As with the loader action, only the simple class name of the picker state is
             * printed.
             */
            override fun toString() = "ReaderModelPickerStateChanged[${state::class.java.simpleName}]"
        }

        /**
         * [ReaderScanner] [ReaderScanner.State] has changed
         */
        class ReaderScannerStateChanged(val state: ReaderScanner.State) : Action() {
            /**
             * Only the simple class name of the scanner state is printed. Found devices never show
             * up in this text.
             */
            override fun toString() = "ReaderScannerStateChanged[${state::class.java.simpleName}]"
        }

        /**
         * [ReaderBonder] [ReaderBonder.State] has changed
         */
        class ReaderBonderStateChanged(val state: ReaderBonder.State) : Action() {
            /**
             * Only the simple class name of the bonder state is printed, so bond details stay out
             * of this text.
             */
            override fun toString() = "ReaderBonderStateChanged[${state::class.java.simpleName}]"
        }

        /**
         * [ReadersManager] [ReadersManager.State] has changed
         */
        class ReadersManagerStateChanged(val state: ReadersManager.State) : Action() {
            /**
             * Only the simple class name of the manager state is printed.
             */
            override fun toString() = "ReadersManagerStateChanged[${state::class.java.simpleName}]"
        }
    }

    /**
     * ReaderSettings supported states
     */
    sealed class State {
        /**
         * Initial state
         *
         * [ReaderSettings] UseCase has not started. Always the first state.
         */
        object Initial : State() {
            /**
             * Initial is a singleton object, so it can be compared with == or matched by identity.
             */
            override fun toString() = "Initial"
        }

        /**
         * Bluetooth is not enabled
         *
         * @property nextState Next state to go when Bluetooth becomes enabled
         */
        class BluetoothDisabled(val nextState: State) : State() {
            /**
             * nextState is left out of the text, so a log line shows that Bluetooth is off but not
             * which state follows.
             */
            override fun toString() = "BluetoothDisabled"
        }

        /**
         * Loading state
         *
         * @property directPair Pairing with given type avoiding user intervention
         */
        class Loading internal constructor(
            internal val invalidateIfEmpty: Boolean,
            internal val readersInfoLoader: ReadersInfoLoader,
            internal val directPair: DirectPairData? = null
        ) : State() {
            /**
             * None of the three fields is printed. Two Loading states log the same whatever
             * invalidateIfEmpty holds.
             */
            override fun toString() = "Loading"
        }

        /**
         * Readers state
         *
         * @property readers Available readers
         */
        class Readers(
            val readers: List<CardReaderState>,
            internal val readersInfoLoader: ReadersInfoLoader,
            val directPair: DirectPairData? = null
        ) : State() {
            /**
             * The readers list is not printed, so the text does not change with the number of
             * readers.
             */
            override fun toString() = "Readers"
        }

        /**
         * Scanning for the DirectPair reader state
         *
         * @property model [ReaderModel] automatically selected for pairing
         * @property devices Devices without Forget button
         * @property directPair Pairing with given type avoiding user intervention
         */
        class DirectPairScanning internal constructor(
            val model: ReaderModel,
            val devices: List<Device>,
            val directPair: DirectPairData,
            internal val readerScanner: ReaderScanner
        ) : State() {
            /**
             * The model, the devices and the direct-pair data are all left out of the text.
             */
            override fun toString() = "DirectPairScanning"
        }

        /**
         * DirectPair reader was not found
         *
         * Client must change the settings to continue.
         *
         * @property directPair Last Switch pairing type invalid request
         */
        class DirectPairFailed internal constructor(val directPair: DirectPairData) : State() {
            /**
             * The rejected direct-pair data is not printed.
             */
            override fun toString() = "DirectPairFailed"
        }

        /**
         * Loading reader models state
         */
        class LoadingModels internal constructor(internal val readerModelPicker: ReaderModelPicker) : State() {
            /**
             * The picker is internal, so code outside the module cannot reach it.
             */
            override fun toString() = "LoadingModels"
        }

        /**
         * Model selection state
         *
         * @property availableModels Models the user can select among from
         */
        class SelectModel internal constructor(val availableModels: List<AvailableModel>, internal val readerModelPicker: ReaderModelPicker) : State() {
            /**
             * The picker is internal. Clients outside the module see only availableModels.
             */
            override fun toString() = "SelectModel"
        }

        /**
         * Show power on reader instructions
         *
         * @param model [ReaderModel] selected for pairing
         * @param isModelAutoSelected Model was auto selected
         */
        class PowerOnReader internal constructor(val model: ReaderModel, internal val isModelAutoSelected: Boolean) : State() {
            /**
             * This text differs from the class name, so a log search for the class name finds no
             * match.
             */
            override fun toString() = "ShowPowerOnInstructions"
        }

        /**
         * Enabled Pairing Mode on the Reader [State]
         *
         * @property model [ReaderModel] selected for pairing
         * @property isModelAutoSelected Model was auto selected
         */
        class StartPairingMode internal constructor(val model: ReaderModel, internal val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "StartPairingMode"
        }

        /**
         * Scanning state
         *
         * @property model [ReaderModel] selected for pairing
         * @property devices Devices without Forget button
         * @property isModelAutoSelected Model was auto selected
         */
        class Scanning internal constructor(val model: ReaderModel, val devices: List<Device>, val isModelAutoSelected: Boolean, internal val readerScanner: ReaderScanner) :
            State() {
            /**
             * Devices are not printed, so the text is the same however many were found.
             */
            override fun toString() = "Scanning"
        }

        /**
         * Information State
         *
         * @property model [ReaderModel] selected for pairing
         * @property isModelAutoSelected Model was selected automatically
         */
        class Info internal constructor(val model: ReaderModel, internal val isModelAutoSelected: Boolean) : State() {
            override fun toString() = "Info"
        }

        /**
         * Checking Bonding [State]
         *
         * Check if provided device is actually bonded
         *
         * @property model [ReaderModel] selected
         * @property device [Device] to verify
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class CheckingBondStatus internal constructor(
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?
        ) : State() {
            /**
             * The device under check is not printed.
             */
            override fun toString() = "CheckingBondStatus"
        }

        /**
         * Bonding [State]
         *
         * Creates a bond with the [Device]
         *
         * @property model [ReaderModel] selected
         * @property device [Device] to bond
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class Bonding internal constructor(
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            /**
             * The model and the device are left out of the text. The bonder travels with the state
             * but stays internal to the module.
             */
            override fun toString() = "Bonding"
        }

        /**
         * Advertising stop requested [State] during bond creation
         *
         * Stop the device advertising and then continue bond creation
         *
         * @property model [ReaderModel] selected
         * @property device [Device] being bonded
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class AdvertisingStopNeeded internal constructor(
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            /**
             * The text matches the class name and carries no fields.
             */
            override fun toString() = "AdvertisingStopNeeded"
        }

        /**
         * Code confirmation [State]
         *
         * Device(reader) code must be confirmed
         *
         * @property code Code to be confirmed
         * @property model [ReaderModel] selected
         * @property device [Device] attempting to bond
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class ConfirmCode internal constructor(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            /**
             * The code to be confirmed is not printed, only the state name.
             */
            override fun toString() = "ConfirmCode"
        }

        /**
         * Code confirmation on reader [State]
         *
         * Device(reader) code must be confirmed on the reader
         *
         * @property code Code to be confirmed
         * @property model [ReaderModel] selected
         * @property device [Device] attempting to bond
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class ConfirmCodeOnReader internal constructor(
            val code: Int,
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            /**
             * As with ConfirmCode, the code stays out of the text.
             */
            override fun toString() = "ConfirmCodeOnReader"
        }

        /**
         * Finalizing Bonding [State]
         *
         * @property model [ReaderModel] selected
         * @property device [Device] completing bond creation
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         * @property readerBonder [ReaderBonder] instance
         */
        class FinalizingBonding internal constructor(
            val model: ReaderModel,
            val device: Device,
            internal val isModelAutoSelected: Boolean,
            internal val directlyPairType: DirectPairType?,
            internal val readerBonder: ReaderBonder
        ) : State() {
            /**
             * The text matches the class name and carries no fields.
             */
            override fun toString() = "FinalizingBonding"
        }

        /**
         * Bonding Success state
         *
         * @property tag Tag of the successfully bonded [Device]
         * @property info [CardReaderInfo] of the newly paired device
         * @property directlyPairType Direct Pair reader type
         */
        class BondSuccess internal constructor(val tag: String, val info: CardReaderInfo, internal val directlyPairType: DirectPairType?) : State() {
            /**
             * The tag and the reader info are not printed.
             */
            override fun toString() = "BondSuccess"
        }

        /**
         * Bonding Failed state
         *
         * @property error failure reason
         * @property model [ReaderModel] used
         * @property device [Device] attempting to bond
         * @property isModelAutoSelected Model was selected automatically
         * @property directlyPairType Direct Pair reader type
         */
        class BondFailed internal constructor(val error: ReaderBonder.Error, val model: ReaderModel, val device: Device, internal val isModelAutoSelected: Boolean, internal val directlyPairType: DirectPairType?) : State() {
            /**
             * This is the only state whose text includes a field, namely the bonding error.
             */
            override fun toString() = "BondFailed[$error]"
        }

        /**
         * Invalid initiation request
         */
        object Invalid : State() {
            /**
             * Invalid is a singleton object, so callers can match it directly in a when branch.
             */
            override fun toString() = "Invalid"
        }
    }

    /**
     * Current [State]
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Applies an [Action] to the UseCase
     *
     * @param action [Action]
     */
    fun action(action: Action)

    companion object {
        // The same id goes to both the use case and its analytics reporter, so events from one
        // pairing session share one id. The factories are passed on without being called, which
        // leaves ReaderSettingsImpl to decide when each helper is built.
        internal fun create(
            id: UUID,
            readersManager: ReadersManager,
            analytics: Analytics,
            readersInfoLoaderFactory: () -> ReadersInfoLoader,
            readerModelPickerFactory: () -> ReaderModelPicker,
            readerScannerFactory: (ReaderModel) -> ReaderScanner,
            readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
            eventsLoop: EventsLoop
        ): ReaderSettings = ReaderSettingsImpl(
            id,
            readersManager,
            ReaderConnectorAnalyticsReporter(id, analytics),
            readersInfoLoaderFactory,
            readerModelPickerFactory,
            readerScannerFactory,
            readerBonderFactory,
            eventsLoop
        )
    }
}

/**
 * The logger is created on the first access and then shared. The default `by lazy` synchronizes
 * that first access.
 */
val Log.Companion.ReaderSettings: Log by lazy { Log.get("ReaderSettings") }
