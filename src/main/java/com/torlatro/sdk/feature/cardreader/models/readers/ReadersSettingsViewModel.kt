/*
 * Runs a card reader settings screen as a reducer-driven view model. Both UI intents and the
 * states emitted by a ReaderSettings object from the PairingManager become Actions, and reduce
 * maps each Action onto the current screen State. Intents are posted onto the events loop, and
 * reader-settings states arrive through an observer registered with that same loop, so both reach
 * _state through action. Most intent reducers leave the State unchanged and only forward a command
 * to readerSettings; the resulting screen change comes back later as that object's next state.
 * mutate reacts to transitions: the first Initial to Loading step attaches the observer and starts
 * readerSettings, and the first step into Invalid detaches and stops it.
 */
package com.torlatro.sdk.feature.cardreader.models.readers

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.AvailableModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.Device
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderBonder
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings

/**
 * Holds one ReaderSettings session. The screen State changes only through action, whether it
 * starts from a posted intent or from an observed reader-settings state.
 */
internal class ReadersSettingsViewModel(
    private val pairingManager: PairingManager,
    private val eventsLoop: EventsLoop = EventsLoop.main
) : ViewModel<ReadersSettingsViewModel.State, ReadersSettingsViewModel.ViewIntent> {

    /**
     * Created once per view model and shared by every reducer. It is started and stopped only from
     * mutate, and commands are sent to it directly from reducers while a State is being computed.
     */
    private val readerSettings = pairingManager.createReaderSettings()

    /**
     * Translates each ReaderSettings.State into the matching Action.ReaderSettingsState. Several
     * source states collapse: Initial, Loading and LoadingModels all become Loading, which reduce
     * ignores, and CheckingBondStatus and Bonding both become Bonding.
     */
    private val readerSettingsObserver = object : StateObserver<ReaderSettings.State> {
        override fun onNext(state: ReaderSettings.State) {
            // The Scanning branch keeps only devices whose isPowerOn is true, so the screen never
            // lists powered-off readers. DirectPairScanning passes its device list through
            // unfiltered.
            action(
                when (state) {
                    is ReaderSettings.State.Initial -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.BluetoothDisabled -> Action.ReaderSettingsState.BluetoothDisabled
                    is ReaderSettings.State.Loading -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.Readers -> Action.ReaderSettingsState.Readers(
                        state.readers,
                        state.directPair
                    )
                    is ReaderSettings.State.LoadingModels -> Action.ReaderSettingsState.Loading
                    is ReaderSettings.State.SelectModel -> Action.ReaderSettingsState.SelectModel(
                        state.availableModels
                    )
                    is ReaderSettings.State.PowerOnReader -> Action.ReaderSettingsState.PowerOnReader(
                        state.model
                    )
                    is ReaderSettings.State.StartPairingMode -> Action.ReaderSettingsState.StartPairingMode(
                        state.model
                    )
                    is ReaderSettings.State.Scanning -> Action.ReaderSettingsState.Scanning(
                        state.model,
                        state.devices.filter { it.isPowerOn },
                        state.isModelAutoSelected
                    )
                    is ReaderSettings.State.DirectPairScanning -> Action.ReaderSettingsState.DirectPairScanning(
                        state.model,
                        state.devices,
                        state.directPair
                    )
                    is ReaderSettings.State.DirectPairFailed -> Action.ReaderSettingsState.DirectPairFailed(state.directPair)
                    is ReaderSettings.State.CheckingBondStatus -> Action.ReaderSettingsState.Bonding(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.Bonding -> Action.ReaderSettingsState.Bonding(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.AdvertisingStopNeeded -> Action.ReaderSettingsState.AdvertisingStopNeeded(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.ConfirmCode -> Action.ReaderSettingsState.ConfirmCode(
                        state.code,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.ConfirmCodeOnReader -> Action.ReaderSettingsState.ConfirmCodeOnReader(
                        state.code,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.FinalizingBonding -> Action.ReaderSettingsState.FinalizingBonding(
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.BondSuccess -> Action.ReaderSettingsState.BondSuccess(
                        state.tag,
                        state.info
                    )
                    is ReaderSettings.State.BondFailed -> Action.ReaderSettingsState.BondFailed(
                        state.error,
                        state.model,
                        state.device
                    )
                    is ReaderSettings.State.Invalid -> Action.ReaderSettingsState.Invalid
                    is ReaderSettings.State.Info -> Action.ReaderSettingsState.Info(state.model)
                }
            )
        }
    }

    /**
     * Starts at Initial. mutate is handed to the state holder and takes the old and new State,
     * which is how the readerSettings session is tied to screen transitions.
     */
    private val _state = MutableState.create<State>(State.Initial, ::mutate)
    override val state: com.torlatro.sdk.commons.state.State<State> = _state

    /**
     * Computes the next State from the current one inside _state.update and logs old state, new
     * state and action before returning it. Action toString overrides keep these log lines short,
     * for example "Intent[SelectReader[abc]]".
     */
    private fun action(action: Action) = _state.update {
        val newState = reduce(it, action)
        Log.readersSettingsViewModel.d("State: $it -> $newState Action: $action")
        newState
    }

    /**
     * Intents are never reduced on the caller's thread. They are queued on eventsLoop, the same
     * loop the observer uses, so intents and reader-settings updates are applied one after
     * another.
     */
    override fun intent(intent: ViewIntent) = eventsLoop.post {
        action(Action.Intent(intent))
    }

    /**
     * Side effects keyed on State transitions rather than on actions. Reducers therefore stay
     * limited to computing the State and forwarding commands.
     */
    internal fun mutate(old: State, state: State) {
        // Fires only on the Initial to Loading step, which only a Start intent produces. The
        // observer is attached before Start is sent so that states emitted in response to Start
        // have a listener, and the directPair given with Start is passed through.
        if (old is State.Initial && state is State.Loading) {
            readerSettings.state.addObserver(readerSettingsObserver, eventsLoop)
            readerSettings.action(ReaderSettings.Action.Start(state.directPair))
        }

        // Guarded on the old state so that a repeated Stop, or an Invalid from readerSettings
        // after Stop, does not detach or stop a second time. Because Start is accepted only from
        // Initial, a view model that reaches Invalid never starts again.
        if (old !is State.Invalid && state is State.Invalid) {
            readerSettings.state.removeObserver(readerSettingsObserver)
            readerSettings.action(ReaderSettings.Action.Stop)
        }
    }

    /**
     * Top-level reducer: splits Actions into UI intents and reader-settings updates and dispatches
     * each to its own overload.
     */
    internal fun reduce(current: State, action: Action): State = when (action) {
        is Action.Intent -> reduce(current, action.intent)
        is Action.ReaderSettingsState -> reduce(current, action)
    }

    /**
     * Dispatches to one overload per intent type. Because the when over the sealed class is
     * exhaustive, a new ViewIntent subclass will not compile until it is added here.
     */
    private fun reduce(current: State, intent: ViewIntent): State = when (intent) {
        is ViewIntent.Start -> reduce(current, intent)
        is ViewIntent.Stop -> reduce(current, intent)
        is ViewIntent.SelectReader -> reduce(current, intent)
        is ViewIntent.ForgetReader -> reduce(current, intent)
        is ViewIntent.ConnectReader -> reduce(current, intent)
        is ViewIntent.Return -> reduce(current, intent)
        is ViewIntent.Continue -> reduce(current, intent)
        is ViewIntent.SelectModel -> reduce(current, intent)
        is ViewIntent.BondDevice -> reduce(current, intent)
        is ViewIntent.ConfirmCode -> reduce(current, intent)
        is ViewIntent.Info -> reduce(current, intent)
        is ViewIntent.DirectPairFailed -> reduce(current, intent)
        is ViewIntent.ResetDirectPair -> reduce(current, intent)
        is ViewIntent.SwitchToDirectPair -> reduce(current, intent)
    }

    /**
     * A second Start, or a Start after Stop, is ignored. The Loading State carries directPair only
     * so that mutate can hand it to ReaderSettings.Action.Start.
     */
    private fun reduce(current: State, start: ViewIntent.Start) =
        if (current is State.Initial) State.Loading(start.directPair)
        else current

    /**
     * Valid from any State. Moving to Invalid is what makes mutate end the session.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, stop: ViewIntent.Stop) = State.Invalid

    /**
     * Opens a reader's detail view without involving readerSettings. It applies only on the
     * Readers list, and an unknown tag leaves the State unchanged. ReaderSelected does not keep
     * directPair, so returning to the list drops it.
     */
    private fun reduce(current: State, reader: ViewIntent.SelectReader): State {
        if (current !is State.Readers) return current
        val r = current.readers.find { it.tag == reader.tag } ?: return current
        return State.ReaderSelected(
            reader = r,
            readers = current.readers
        )
    }

    /**
     * Allowed from the list or the detail view. The State is left as is; the updated reader list
     * arrives later as a Readers action and is handled in the ReaderSettingsState reducer.
     */
    private fun reduce(current: State, reader: ViewIntent.ForgetReader): State {
        if (current is State.ReaderSelected || current is State.Readers) {
            readerSettings.action(ReaderSettings.Action.Forget(reader.tag))
        }
        return current
    }

    /**
     * Only acts on the Readers list, not from ReaderSelected.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, reader: ViewIntent.ConnectReader): State {
        if (current is State.Readers) {
            readerSettings.action(ReaderSettings.Action.ConnectReader)
        }
        return current
    }

    /**
     * Leaving the detail view is handled locally by restoring the list it kept. In every other
     * State the Return is forwarded to readerSettings unconditionally, leaving the next screen to
     * it.
     */
    private fun reduce(current: State, r: ViewIntent.Return) =
        if (current is State.ReaderSelected) State.Readers(current.readers)
        else {
            readerSettings.action(ReaderSettings.Action.Return)
            current
        }

    /**
     * Forwarded in any State without a check. Whether Continue means anything is decided by
     * readerSettings.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, c: ViewIntent.Continue): State {
        readerSettings.action(ReaderSettings.Action.Continue)
        return current
    }

    /**
     * The chosen model is forwarded only while the model picker is shown. The next screen arrives
     * as a reader-settings state.
     */
    private fun reduce(current: State, model: ViewIntent.SelectModel): State {
        if (current is State.SelectModel) {
            readerSettings.action(ReaderSettings.Action.SelectModel(model.model))
        }
        return current
    }

    /**
     * Bonding is requested by device address. It is accepted during both normal and direct-pair
     * scanning and ignored elsewhere.
     */
    private fun reduce(current: State, device: ViewIntent.BondDevice): State {
        if (current is State.Scanning || current is State.DirectPairScanning) {
            readerSettings.action(ReaderSettings.Action.BondDevice(device.address))
        }
        return current
    }

    /**
     * Reported to readerSettings only during direct-pair scanning. The DirectPairFailed screen
     * itself comes back as a reader-settings state.
     */
    private fun reduce(current: State, @Suppress("UNUSED_PARAMETER") failed: ViewIntent.DirectPairFailed): State {
        if (current is State.DirectPairScanning) {
            readerSettings.action(ReaderSettings.Action.DirectPairFailed)
        }
        return current
    }

    /**
     * Only acts on the Readers list, the only State besides DirectPairScanning and
     * DirectPairFailed that carries direct-pair data.
     */
    private fun reduce(current: State, @Suppress("UNUSED_PARAMETER") pair: ViewIntent.ResetDirectPair): State {
        if (current is State.Readers) {
            readerSettings.action(ReaderSettings.Action.ResetDirectPair)
        }
        return current
    }

    /**
     * Forwarded in any State without a check, carrying the direct-pair data to use.
     */
    private fun reduce(current: State, pair: ViewIntent.SwitchToDirectPair): State {
        readerSettings.action(ReaderSettings.Action.SwitchToDirectPair(pair.directPair))
        return current
    }

    /**
     * Confirms the displayed code only while the ConfirmCode screen is shown. ConfirmCodeOnReader
     * does not accept this intent.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, code: ViewIntent.ConfirmCode): State {
        if (current is State.ConfirmCode) {
            readerSettings.action(ReaderSettings.Action.ConfirmCode)
        }
        return current
    }

    /**
     * Forwarded only during normal scanning. The resulting Info screen comes back as a
     * reader-settings state.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun reduce(current: State, info: ViewIntent.Info): State {
        if (current is State.Scanning) {
            readerSettings.action(ReaderSettings.Action.Info)
        }
        return current
    }

    // Pads the code to six digits and splits it into two halves separated by a space
    private fun toFormattedCode(code: Int): String {
        // Example: 1234 becomes "001234", which splits into "001 234". padStart never shortens, so
        // 1234567 stays seven characters and splits at index 3 into "123 4567".
        val s = code.toString().padStart(6, '0')
        return s.substring(0, s.length / 2) + " " + s.substring(s.length / 2, s.length)
    }

    /**
     * Builds the screen State from a reader-settings update, in most cases regardless of the
     * current State. Loading keeps the current State, so the screen stays where it was, for
     * example on Loading after Start, until a more specific state arrives.
     */
    private fun reduce(current: State, state: Action.ReaderSettingsState) = when (state) {
        is Action.ReaderSettingsState.Loading -> current
        is Action.ReaderSettingsState.BluetoothDisabled -> State.BluetoothDisabled
        is Action.ReaderSettingsState.Readers -> if (current is State.ReaderSelected) {
            // While a reader's detail view is open, a new list refreshes the selected reader by
            // tag and keeps the view open. If the tag is gone, for example after Forget, it falls
            // back to the plain list. directPair is dropped in both of these branches and is kept
            // only when no reader is selected.
            state.readers.find { it.tag == current.reader.tag }?.let { reader ->
                State.ReaderSelected(
                    reader = reader,
                    readers = state.readers
                )
            } ?: State.Readers(state.readers)
        } else State.Readers(state.readers, state.directPair)
        is Action.ReaderSettingsState.SelectModel -> State.SelectModel(state.availableModels)
        is Action.ReaderSettingsState.PowerOnReader -> State.ShowPowerOnInstructions(state.model)
        is Action.ReaderSettingsState.StartPairingMode -> State.ShowPairingModeInstructions(state.model)
        is Action.ReaderSettingsState.Scanning -> State.Scanning(
            state.model,
            state.devices,
            state.isModelAutoSelected
        )
        is Action.ReaderSettingsState.DirectPairScanning -> State.DirectPairScanning(
            state.model,
            state.devices,
            state.directPair
        )
        is Action.ReaderSettingsState.DirectPairFailed -> State.DirectPairFailed(state.directPair)
        is Action.ReaderSettingsState.Bonding -> State.Bonding(state.model, state.device)
        is Action.ReaderSettingsState.AdvertisingStopNeeded -> State.AdvertisingStopNeeded(
            state.model,
            state.device
        )
        is Action.ReaderSettingsState.ConfirmCode -> State.ConfirmCode(
            toFormattedCode(state.code),
            state.model,
            state.device
        )
        is Action.ReaderSettingsState.ConfirmCodeOnReader -> State.ConfirmCodeOnReader(
            toFormattedCode(state.code),
            state.model,
            state.device
        )
        is Action.ReaderSettingsState.FinalizingBonding -> State.FinalizingBonding(
            state.model,
            state.device
        )
        is Action.ReaderSettingsState.BondSuccess -> State.BondSuccess(state.tag, state.info)
        is Action.ReaderSettingsState.BondFailed -> State.BondFailed(
            state.error,
            state.model,
            state.device
        )
        is Action.ReaderSettingsState.Invalid -> State.Invalid
        is Action.ReaderSettingsState.Info -> State.Info(state.model)
    }

    /**
     * Commands the UI may send through intent. Each is accepted only in the States its reducer
     * checks for, otherwise ignored. Their toString values appear in the transition log, including
     * tags, addresses and models.
     */
    sealed class ViewIntent {
        /**
         * directPair is optional; null starts readerSettings without direct-pair data.
         */
        class Start(val directPair: DirectPairData? = null) : ViewIntent() {
            override fun toString() = "Start"
        }

        object Stop : ViewIntent() {
            override fun toString() = "Stop"
        }

        class SelectReader(val tag: String) : ViewIntent() {
            override fun toString() = "SelectReader[${tag}]"
        }

        class ForgetReader(val tag: String) : ViewIntent() {
            override fun toString() = "ForgetReader[${tag}]"
        }

        object ConnectReader : ViewIntent() {
            override fun toString() = "ConnectReader"
        }

        object Return : ViewIntent() {
            override fun toString() = "Return"
        }

        object Continue : ViewIntent() {
            override fun toString() = "Continue"
        }

        class SelectModel(val model: ReaderModel) : ViewIntent() {
            override fun toString() = "SelectModel[${model}]"
        }

        class BondDevice(val address: String) : ViewIntent() {
            override fun toString() = "BondDevice[${address}]"
        }

        object ConfirmCode : ViewIntent() {
            override fun toString() = "ConfirmCode"
        }

        object Info : ViewIntent() {
            override fun toString() = "Info"
        }

        object DirectPairFailed : ViewIntent() {
            override fun toString() = "DirectPairFailed"
        }

        object ResetDirectPair : ViewIntent() {
            override fun toString() = "ResetDirectPair"
        }

        class SwitchToDirectPair(val directPair: DirectPairData) : ViewIntent() {
            override fun toString() = "SwitchToDirectPair[${directPair}]"
        }
    }

    /**
     * Internal union fed to reduce: either a wrapped UI intent or a translated reader-settings
     * state.
     */
    internal sealed class Action {
        class Intent(val intent: ViewIntent) : Action() {
            override fun toString() = "Intent[$intent]"
        }

        /**
         * Mirrors ReaderSettings.State as translated by readerSettingsObserver. Codes are kept as
         * Int here and turned into display strings only when they become a State.
         */
        internal sealed class ReaderSettingsState : Action() {
            object Loading : ReaderSettingsState() {
                override fun toString() = "Loading"
            }

            object BluetoothDisabled : ReaderSettingsState() {
                override fun toString() = "BluetoothDisabled"
            }

            /**
             * directPair defaults to null and is copied into State.Readers unless a reader is
             * selected.
             */
            class Readers(
                val readers: List<CardReaderState>,
                val directPair: DirectPairData? = null
            ) : ReaderSettingsState() {
                override fun toString() = "Readers"
            }

            class SelectModel(val availableModels: List<AvailableModel>) :
                ReaderSettingsState() {
                override fun toString() = "SelectModel"
            }

            class PowerOnReader(val model: ReaderModel) :
                ReaderSettingsState() {
                override fun toString() = "ShowPowerOnInstructions"
            }

            class StartPairingMode(val model: ReaderModel) :
                ReaderSettingsState() {
                override fun toString() = "ShowPairingModeInstructions"
            }

            /**
             * isModelAutoSelected is passed through unchanged into State.Scanning.
             */
            class Scanning(
                val model: ReaderModel,
                val devices: List<Device>,
                val isModelAutoSelected: Boolean
            ) : ReaderSettingsState() {
                override fun toString() = "Scanning"
            }

            class DirectPairScanning(
                val model: ReaderModel,
                val devices: List<Device>,
                val directPair: DirectPairData
            ) : ReaderSettingsState() {
                override fun toString() = "DirectPairScanning"
            }

            class DirectPairFailed(val directPair: DirectPairData) : ReaderSettingsState() {
                override fun toString() = "DirectPairFailed"
            }

            class Bonding(
                val model: ReaderModel,
                val device: Device
            ) : ReaderSettingsState() {
                override fun toString() = "Bonding"
            }

            class AdvertisingStopNeeded(
                val model: ReaderModel,
                val device: Device
            ) : ReaderSettingsState() {
                override fun toString() = "AdvertisingStopNeeded"
            }

            /**
             * Raw numeric code; reduce formats it into State.ConfirmCode.code with
             * toFormattedCode.
             */
            class ConfirmCode(
                val code: Int,
                val model: ReaderModel,
                val device: Device
            ) : ReaderSettingsState() {
                override fun toString() = "ConfirmCode"
            }

            class ConfirmCodeOnReader(
                val code: Int,
                val model: ReaderModel,
                val device: Device
            ) : ReaderSettingsState() {
                override fun toString() = "ConfirmCodeOnReader"
            }

            class FinalizingBonding(
                val model: ReaderModel,
                val device: Device
            ) : ReaderSettingsState() {
                override fun toString() = "FinalizingBonding"
            }

            /**
             * tag and info describe the bonded reader and go straight into State.BondSuccess.
             */
            class BondSuccess(val tag: String, val info: CardReaderInfo) : ReaderSettingsState() {
                override fun toString() = "BondSuccess"
            }

            /**
             * Keeps the model and device alongside the error so the failure State can show what
             * was being bonded.
             */
            class BondFailed(
                val error: ReaderBonder.Error,
                val model: ReaderModel,
                val device: Device
            ) :
                ReaderSettingsState() {
                override fun toString() = "BondFailed[$error]"
            }

            class Info(val model: ReaderModel) : ReaderSettingsState() {
                override fun toString() = "Info"
            }

            object Invalid : ReaderSettingsState() {
                override fun toString() = "Invalid"
            }
        }
    }

    /**
     * Screen states exposed through state. Initial holds until Start is accepted, and Invalid is
     * final because Start is only accepted from Initial.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        /**
         * directPair is read only by mutate when starting readerSettings.
         */
        class Loading(val directPair: DirectPairData? = null) : State() {
            override fun toString() = "Loading"
        }

        object BluetoothDisabled : State() {
            override fun toString() = "BluetoothDisabled"
        }

        /**
         * directPair is null unless readerSettings supplied it while no reader was selected.
         */
        class Readers(
            val readers: List<CardReaderState>,
            val directPair: DirectPairData? = null
        ) : State() {
            override fun toString() = "Readers"
        }

        /**
         * Keeps the whole reader list next to the selected reader so Return can restore the list
         * without waiting for readerSettings, and so refreshed lists can re-find the reader by
         * tag.
         */
        class ReaderSelected(val reader: CardReaderState, val readers: List<CardReaderState>) :
            State() {
            override fun toString() = "ReaderInfo[${reader.tag}]"
        }

        class SelectModel(val availableModels: List<AvailableModel>) :
            State() {
            override fun toString() = "SelectModel"
        }

        class ShowPowerOnInstructions(val model: ReaderModel) :
            State() {
            override fun toString() = "ShowPowerOnInstructions"
        }

        class ShowPairingModeInstructions(val model: ReaderModel) :
            State() {
            override fun toString() = "ShowPairingModeInstructions"
        }

        class DirectPairScanning(
            val model: ReaderModel,
            val devices: List<Device>,
            val directPair: DirectPairData
        ) : State() {
            override fun toString() = "DirectPairScanning"
        }

        class DirectPairFailed(val directPair: DirectPairData) : State() {
            override fun toString() = "DirectPairFailed"
        }

        class Scanning(
            val model: ReaderModel,
            val devices: List<Device>,
            val isModelAutoSelected: Boolean
        ) : State() {
            override fun toString() = "Scanning"
        }

        class Bonding(
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "Bonding"
        }

        class AdvertisingStopNeeded(
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "AdvertisingStopNeeded"
        }

        /**
         * code holds the display string produced by toFormattedCode, for example "001 234", not
         * the raw number.
         */
        class ConfirmCode(
            val code: String,
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "ConfirmCode"
        }

        /**
         * Same formatted code as ConfirmCode, but the ConfirmCode intent is ignored in this State.
         */
        class ConfirmCodeOnReader(
            val code: String,
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "ConfirmCodeOnReader"
        }

        class FinalizingBonding(
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "FinalizingBonding"
        }

        /**
         * Entered whenever readerSettings reports success. This view model adds no further
         * transition of its own afterwards.
         */
        class BondSuccess(val tag: String, val info: CardReaderInfo) : State() {
            override fun toString() = "BondSuccess"
        }

        /**
         * Built from BondFailed reader-settings states. Leaving this screen is decided by
         * readerSettings, for example after a forwarded Return or Continue.
         */
        class BondFailed(
            val error: ReaderBonder.Error,
            val model: ReaderModel,
            val device: Device
        ) : State() {
            override fun toString() = "BondFailed[$error]"
        }

        class Info(val model: ReaderModel) : State() {
            override fun toString() = "Info"
        }

        /**
         * Reached by Stop or by an Invalid reader-settings state. Entering it once detaches the
         * observer and stops readerSettings through mutate.
         */
        object Invalid : State() {
            override fun toString() = "Invalid"
        }
    }
}
