/*
 * Drives the card-reader pairing flow as a state machine: each public action is posted to the
 * events loop and reduced, together with the current State, into a new State. Worker objects
 * (readers-info loader, model picker, scanner, bonder) and the readers manager hang off particular
 * states. On every transition, mutate compares what the old and new states hold, starts and
 * observes workers that appear, and stops workers that disappear. Worker state changes come back
 * through observers as internal actions, so user input and worker progress feed one reducer. The
 * reporter sees each old/new pair after the worker lifecycle work.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.Action
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderSettings.State
import java.util.UUID

/**
 * Owns the pairing state and the worker lifecycle. Workers are never created directly: each comes
 * from a factory, called inside a reduce branch when a state needs a fresh instance. The readers
 * manager is the one injected dependency that is observed but never started or stopped.
 */
internal class ReaderSettingsImpl(
    id: UUID,
    private val readersManager: ReadersManager,
    private val reporter: ReaderConnectorAnalyticsReporter,
    private val readersInfoLoaderFactory: () -> ReadersInfoLoader,
    private val readerModelPickerFactory: () -> ReaderModelPicker,
    private val readerScannerFactory: (ReaderModel) -> ReaderScanner,
    private val readerBonderFactory: (ReaderModel, Device) -> ReaderBonder,
    private val eventsLoop: EventsLoop,
) : ReaderSettings {
    /**
     * The logger is tagged with the instance id, so log lines from several settings sessions can
     * be told apart.
     */
    private val logger = Log.ReaderSettings.get(id.toString())

    /**
     * mutate is passed to MutableState.create as the callback that receives the old and new state,
     * so worker attachment follows the state value rather than each reduce branch.
     */
    override val state: MutableState<State> = MutableState.create(State.Initial, ::mutate)

    /**
     * The sub-component diffs run before reporting, so any worker a state needs has already been
     * observed and started when the reporter sees the transition. Each diff works on identity or
     * presence, so a worker carried unchanged from one state to the next, e.g. the loader from
     * Loading into Readers, stays attached and is not restarted.
     */
    internal fun mutate(old: State, new: State) {
        mutateReadersInfoLoader(old.readersInfoLoaderOrNull(), new.readersInfoLoaderOrNull())
        mutateReaderModelPicker(old.readerModelPickerOrNull(), new.readerModelPickerOrNull())
        mutateReaderScanner(old.readerScannerOrNull(), new.readerScannerOrNull())
        mutateReaderBonder(old.readerBonderOrNull(), new.readerBonderOrNull())
        mutateReadersManager(old.readersManagerOrNull(), new.readersManagerOrNull())

        reporter.report(old, new)
    }

    /**
     * Public entry point. It only posts to eventsLoop, so callers return at once and every
     * reduction from user input runs on the loop. Worker observers are registered with the same
     * loop and call actionInternal directly.
     */
    override fun action(action: Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Calculates a new state from a particular state and a particular action. Observers of sub-states are added
     * and removed in [mutate].
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Initial -> reduce(current, action)
        is State.BluetoothDisabled -> reduce(current, action)
        is State.Loading -> reduce(current, action)
        is State.Readers -> reduce(current, action)
        is State.LoadingModels -> reduce(current, action)
        is State.SelectModel -> reduce(current, action)
        is State.PowerOnReader -> reduce(current, action)
        is State.StartPairingMode -> reduce(current, action)
        is State.Scanning -> reduce(current, action)
        is State.DirectPairScanning -> reduce(current, action)
        is State.DirectPairFailed -> reduce(current, action)
        is State.CheckingBondStatus -> reduce(current, action)
        is State.Bonding -> reduce(current, action)
        is State.AdvertisingStopNeeded -> reduce(current, action)
        is State.ConfirmCode -> reduce(current, action)
        is State.ConfirmCodeOnReader -> reduce(current, action)
        is State.FinalizingBonding -> reduce(current, action)
        is State.BondSuccess -> reduce(current, action)
        is State.BondFailed -> reduce(current, action)
        is State.Invalid -> reduce(current, action)
        is State.Info -> reduce(current, action)
    }

    /**
     * For BluetoothDisabled, this and the other OrNull helpers except readersManagerOrNull look
     * through to the wrapped nextState. The workers of the interrupted state therefore stay
     * attached while Bluetooth is off. The bonder is reported only by the five bonding states,
     * which all share one instance.
     */
    private fun State.readerBonderOrNull(): ReaderBonder? = when (this) {
        is State.BluetoothDisabled -> nextState.readerBonderOrNull()
        is State.Bonding -> readerBonder
        is State.AdvertisingStopNeeded -> readerBonder
        is State.ConfirmCode -> readerBonder
        is State.ConfirmCodeOnReader -> readerBonder
        is State.FinalizingBonding -> readerBonder
        else -> null
    }

    private fun State.readerModelPickerOrNull(): ReaderModelPicker? = when (this) {
        is State.BluetoothDisabled -> nextState.readerModelPickerOrNull()
        is State.LoadingModels -> readerModelPicker
        is State.SelectModel -> readerModelPicker
        else -> null
    }

    private fun State.readerScannerOrNull(): ReaderScanner? = when (this) {
        is State.BluetoothDisabled -> nextState.readerScannerOrNull()
        is State.Scanning -> readerScanner
        is State.DirectPairScanning -> readerScanner
        else -> null
    }

    private fun State.readersInfoLoaderOrNull(): ReadersInfoLoader? = when (this) {
        is State.BluetoothDisabled -> nextState.readersInfoLoaderOrNull()
        is State.Loading -> readersInfoLoader
        is State.Readers -> readersInfoLoader
        else -> null
    }

    /**
     * This returns the injected manager, not a per-state instance, so entering CheckingBondStatus
     * attaches the observer and leaving it detaches the observer.
     */
    private fun State.readersManagerOrNull(): ReadersManager? = when (this) {
        is State.CheckingBondStatus -> readersManager
        else -> null
    }

    /**
     * Only presence changes matter here. Between Bonding, ConfirmCode, ConfirmCodeOnReader,
     * AdvertisingStopNeeded and FinalizingBonding the same bonder is passed along, so it keeps
     * running across them. On removal the observer goes first, so states emitted while the bonder
     * stops are not fed back into the reducer.
     */
    private fun mutateReaderBonder(old: ReaderBonder?, new: ReaderBonder?) {
        if (old != null && (new == null)) {
            old.state.removeObserver(readerBonderObserver)
            old.action(ReaderBonder.Action.Stop)
        }

        // The observer is added before Start, so the first state the worker emits after starting
        // is already seen.
        if (old == null && (new != null)) {
            new.state.addObserver(readerBonderObserver, eventsLoop)
            new.action(ReaderBonder.Action.Start)
        }
    }

    private fun mutateReaderModelPicker(old: ReaderModelPicker?, new: ReaderModelPicker?) {
        if (old != null && (new == null)) {
            old.state.removeObserver(readerModelPickerObserver)
            old.action(ReaderModelPicker.Action.Stop)
        }

        if (old == null && (new != null)) {
            new.state.addObserver(readerModelPickerObserver, eventsLoop)
            new.action(ReaderModelPicker.Action.Start)
        }
    }

    /**
     * Unlike the other diffs, this one also compares identity. Scanning and DirectPairScanning
     * replace a failed scanner with a new factory instance while staying in the same kind of
     * state. Old and new are then both non-null but different, so the old one is stopped and
     * detached and the new one is attached and started.
     */
    private fun mutateReaderScanner(old: ReaderScanner?, new: ReaderScanner?) {
        if (old != null && (new == null || old !== new)) {
            old.state.removeObserver(readersScannerObserver)
            old.action(ReaderScanner.Action.Stop)
        }

        if (new != null && (old == null || old !== new)) {
            new.state.addObserver(readersScannerObserver, eventsLoop)
            new.action(ReaderScanner.Action.Start)
        }
    }

    /**
     * Presence-only diff, like the bonder diff. Loading and Readers pass one loader between them,
     * so a Loading to Readers transition leaves it running.
     */
    private fun mutateReadersInfoLoader(old: ReadersInfoLoader?, new: ReadersInfoLoader?) {
        if (old != null && (new == null)) {
            old.state.removeObserver(readersInfoObserver)
            old.action(ReadersInfoLoader.Action.Stop)
        }

        if (old == null && (new != null)) {
            new.state.addObserver(readersInfoObserver, eventsLoop)
            new.action(ReadersInfoLoader.Action.Start)
        }
    }

    /**
     * There is no Start or Stop here. The manager outlives this object, so only the observer is
     * attached and detached.
     */
    private fun mutateReadersManager(old: ReadersManager?, new: ReadersManager?) {
        if (old != null && (new == null)) {
            old.state.removeObserver(readersManagerObserver)
        }

        if (old == null && (new != null)) {
            new.state.addObserver(readersManagerObserver, eventsLoop)
        }
    }

    /**
     * There is one observer per worker type. Each wraps the worker's state in the matching Action
     * and reduces it at once. The same instance is passed to addObserver and removeObserver, so
     * removal matches the earlier registration.
     */
    private val readersInfoObserver = object : StateObserver<ReadersInfoLoader.State> {
        override fun onNext(newState: ReadersInfoLoader.State) {
            actionInternal(Action.ReadersInfoLoaderStateChanged(newState))
        }
    }

    private val readerModelPickerObserver = object : StateObserver<ReaderModelPicker.State> {
        override fun onNext(newState: ReaderModelPicker.State) {
            actionInternal(Action.ReaderModelPickerStateChanged(newState))
        }
    }

    private val readersScannerObserver = object : StateObserver<ReaderScanner.State> {
        override fun onNext(newState: ReaderScanner.State) {
            actionInternal(Action.ReaderScannerStateChanged(newState))
        }
    }

    private val readerBonderObserver = object : StateObserver<ReaderBonder.State> {
        override fun onNext(newState: ReaderBonder.State) {
            actionInternal(Action.ReaderBonderStateChanged(newState))
        }
    }

    private val readersManagerObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(newState: ReadersManager.State) {
            actionInternal(Action.ReadersManagerStateChanged(newState))
        }
    }

    /**
     * Every action, external or from a worker, ends up here. The logged message shows the previous
     * state, the reduced state and the action that caused the change. Some reduce branches send
     * commands to workers from inside this update and keep the state. The worker's answer arrives
     * later as its own state-change action.
     */
    private fun actionInternal(action: Action) {
        state.update {
            reduce(it, action).also { new ->
                logger.d("State: $it -> $new. Action: $action")
            }
        }
    }

    /**
     * Start creates a loader, and mutate starts it when the state becomes Loading. The direct-pair
     * data from the action travels along, so it can decide the path once the saved-readers list is
     * known.
     */
    private fun reduce(current: State.Initial, action: Action): State = when {
        action is Action.Start -> State.Loading(
            invalidateIfEmpty = false,
            readersInfoLoader = readersInfoLoaderFactory(),
            directPair = action.directPair
        )
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        else -> current
    }

    /**
     * Only Stop is handled at this level. Every other action is reduced against the wrapped state.
     * For example, a loader reporting Readers while Loading is wrapped gives State.Readers and
     * leaves the Bluetooth-disabled screen.
     */
    private fun reduce(current: State.BluetoothDisabled, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        else -> reduce(current.nextState, action)
    }

    /**
     * Return and Continue both lead to a fresh Scanning state with a new scanner for the same
     * model. The auto-selected flag is kept, so later Return handling in Scanning behaves as it
     * did before Info.
     */
    private fun reduce(current: State.Info, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Scanning(
            current.model,
            emptyList(),
            current.isModelAutoSelected,
            readerScannerFactory(current.model)
        )
        action is Action.Continue -> State.Scanning(
            current.model,
            emptyList(),
            current.isModelAutoSelected,
            readerScannerFactory(current.model)
        )
        else -> current
    }

    /**
     * Loading waits for the loader. Initial, Loading and Forgetting keep the state, Failed ends
     * the flow, and Readers moves on with the same loader, so it stays attached.
     */
    private fun reduce(current: State.Loading, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        action is Action.ReadersInfoLoaderStateChanged -> when (val state = action.state) {
            is ReadersInfoLoader.State.Initial -> current
            is ReadersInfoLoader.State.Loading -> current
            is ReadersInfoLoader.State.Empty -> {
                // An empty saved list picks the next step in order. With invalidateIfEmpty set,
                // the flow ends. With direct-pair data and a known address, for example address
                // AA:BB, it goes straight to CheckingBondStatus with a device built from the data
                // and no scan. With direct-pair data but no address, it scans for that model. With
                // no direct-pair data, it loads the model list for a manual pairing.
                when {
                    current.invalidateIfEmpty ->
                        State.Invalid

                    current.directPair != null ->
                        when {
                            current.directPair.bluetoothAddress != null ->
                                State.CheckingBondStatus(
                                    model = current.directPair.model,
                                    device = current.directPair.toDevice(current.directPair.bluetoothAddress),
                                    isModelAutoSelected = false,
                                    directlyPairType = current.directPair.type
                                )
                            else ->
                                State.DirectPairScanning(
                                    current.directPair.model,
                                    emptyList(),
                                    current.directPair,
                                    readerScannerFactory(current.directPair.model)
                                )
                        }

                    else ->
                        State.LoadingModels(readerModelPickerFactory())
                }
            }
            is ReadersInfoLoader.State.Readers -> State.Readers(
                readers = state.readers,
                readersInfoLoader = current.readersInfoLoader,
                directPair = current.directPair
            )
            is ReadersInfoLoader.State.Forgetting -> current
            is ReadersInfoLoader.State.Failed -> State.Invalid
            is ReadersInfoLoader.State.BluetoothDisabled -> State.BluetoothDisabled(current)
        }
        else -> current
    }

    /**
     * Readers shows the saved list while keeping its loader attached, so forgetting a reader and
     * the resulting reload are handled in this state.
     */
    private fun reduce(current: State.Readers, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        // Forget is only forwarded to the loader. The state stays as it is until the loader
        // reports Forgetting and then Readers or Empty.
        action is Action.Forget -> {
            current.readersInfoLoader.action(ReadersInfoLoader.Action.Forget(action.tag))
            current
        }
        // Leaving for LoadingModels drops the loader reference, so mutate stops it and starts the
        // new picker.
        action is Action.ConnectReader -> State.LoadingModels(readerModelPickerFactory())
        // Clears the direct-pair data but keeps the same readers and loader instance, so the
        // loader is not restarted. A later Empty then takes the model-picker path.
        action is Action.ResetDirectPair -> State.Readers(current.readers, current.readersInfoLoader, null)
        action is Action.ReadersInfoLoaderStateChanged -> when (val state = action.state) {
            is ReadersInfoLoader.State.Initial -> current
            is ReadersInfoLoader.State.Loading -> current
            is ReadersInfoLoader.State.Empty -> {
                // Same Empty decision as in Loading but without the invalidateIfEmpty check. For
                // example, forgetting the last saved reader with no direct-pair data leads to
                // LoadingModels.
                when {
                    current.directPair != null ->
                        when {
                            current.directPair.bluetoothAddress != null ->
                                State.CheckingBondStatus(
                                    model = current.directPair.model,
                                    device = current.directPair.toDevice(current.directPair.bluetoothAddress),
                                    isModelAutoSelected = false,
                                    directlyPairType = current.directPair.type
                                )
                            else ->
                                State.DirectPairScanning(
                                    current.directPair.model,
                                    emptyList(),
                                    current.directPair,
                                    readerScannerFactory(current.directPair.model)
                                )
                        }

                    else ->
                        State.LoadingModels(readerModelPickerFactory())
                }
            }
            is ReadersInfoLoader.State.Readers -> State.Readers(
                readers = state.readers,
                readersInfoLoader = current.readersInfoLoader,
                directPair = current.directPair
            )
            is ReadersInfoLoader.State.Forgetting -> current
            is ReadersInfoLoader.State.Failed -> State.Invalid
            is ReadersInfoLoader.State.BluetoothDisabled -> State.BluetoothDisabled(current)
        }
        else -> current
    }

    /**
     * The picker's selectionSkipped becomes isModelAutoSelected in the next state. Return handlers
     * further on use it to decide whether a model-selection step exists to go back to.
     */
    private fun reduce(current: State.LoadingModels, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        action is Action.ReaderModelPickerStateChanged -> when (val state = action.state) {
            is ReaderModelPicker.State.Initial -> current
            is ReaderModelPicker.State.Loading -> current
            is ReaderModelPicker.State.SelectModel -> State.SelectModel(state.availableModels, current.readerModelPicker)
            is ReaderModelPicker.State.Done ->
                when {
                    // A model that needs setup, DatecsV1 in isSetupRequired, first passes through
                    // PowerOnReader and StartPairingMode. The other models go straight to scanning
                    // with a new scanner.
                    state.model.isSetupRequired() ->
                        State.PowerOnReader(state.model, state.selectionSkipped)

                    else ->
                        State.Scanning(state.model, emptyList(), state.selectionSkipped, readerScannerFactory(state.model))
                }

            is ReaderModelPicker.State.Failed -> State.Invalid
        }
        else -> current
    }

    /**
     * The SelectModel state keeps the same picker, so choosing a model only sends Select to it.
     * The resulting Done state from the picker makes the transition.
     */
    private fun reduce(current: State.SelectModel, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        action is Action.SelectModel ->
            current.apply { readerModelPicker.action(ReaderModelPicker.Action.Select(action.model)) }
        action is Action.ReaderModelPickerStateChanged -> when (val state = action.state) {
            is ReaderModelPicker.State.Initial -> current
            is ReaderModelPicker.State.Loading -> current
            is ReaderModelPicker.State.SelectModel -> State.SelectModel(state.availableModels, current.readerModelPicker)
            is ReaderModelPicker.State.Done ->
                when {
                    state.model.isSetupRequired() ->
                        State.PowerOnReader(state.model, state.selectionSkipped)

                    else ->
                        State.Scanning(state.model, emptyList(), state.selectionSkipped, readerScannerFactory(state.model))
                }
            is ReaderModelPicker.State.Failed -> State.Invalid
        }
        // Switching to direct pair drops the picker, so mutate stops it, and reloads the saved
        // readers with a new loader that carries the direct-pair data.
        action is Action.SwitchToDirectPair ->
            State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)
        else -> current
    }

    private fun reduce(current: State.PowerOnReader, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        // With an auto-selected model there is no selection step to go back to, so Return ends the
        // flow. Otherwise a new picker is created to show the models again.
        action is Action.Return -> if (current.isModelAutoSelected) State.Invalid else State.LoadingModels(readerModelPickerFactory())
        action is Action.Continue -> State.StartPairingMode(current.model, current.isModelAutoSelected)
        else -> current
    }

    /**
     * StartPairingMode is the second setup step. Return steps back to PowerOnReader and Continue
     * starts scanning with a new scanner.
     */
    private fun reduce(current: State.StartPairingMode, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.PowerOnReader(current.model, current.isModelAutoSelected)
        action is Action.Continue -> State.Scanning(current.model, emptyList(), current.isModelAutoSelected, readerScannerFactory(current.model))
        else -> current
    }

    /**
     * Direct-pair scanning mirrors Scanning, but the result keeps the direct-pair data. A finished
     * scan carries its model and pairing type into CheckingBondStatus with isModelAutoSelected
     * false.
     */
    private fun reduce(current: State.DirectPairScanning, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Invalid
        // The selection goes to the scanner and the state stays. The scanner reports Done with the
        // chosen device, and that triggers the move to CheckingBondStatus.
        action is Action.BondDevice -> current.apply { readerScanner.action(ReaderScanner.Action.Select(action.address)) }
        // Moving to DirectPairFailed drops the scanner, so mutate stops it.
        action is Action.DirectPairFailed -> State.DirectPairFailed(current.directPair)
        action is Action.ReaderScannerStateChanged -> when (val state = action.state) {
            is ReaderScanner.State.Initial -> current
            is ReaderScanner.State.InitializingScanner -> current
            is ReaderScanner.State.Scanning ->
                State.DirectPairScanning(current.model, state.devices, current.directPair, current.readerScanner)

            is ReaderScanner.State.StoppingScanner -> current
            is ReaderScanner.State.Done ->
                State.CheckingBondStatus(
                    model = current.directPair.model,
                    device = state.device,
                    isModelAutoSelected = false,
                    directlyPairType = current.directPair.type
                )

            is ReaderScanner.State.Failed ->
                State.DirectPairScanning(
                    current.model,
                    emptyList(),
                    current.directPair,
                    readerScannerFactory(current.model)
                )
            is ReaderScanner.State.BluetoothDisabled -> State.BluetoothDisabled(current)
        }
        else -> current
    }

    /**
     * Either way out of a failed direct pair falls back to ordinary scanning for the same model.
     * The direct-pair type is no longer carried, and the model counts as not auto-selected.
     */
    private fun reduce(current: State.DirectPairFailed, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return || action is Action.Continue ->
            State.Scanning(
                model = current.directPair.model,
                devices = emptyList(),
                isModelAutoSelected = false,
                readerScanner = readerScannerFactory(current.directPair.model)
            )
        else -> current
    }

    /**
     * Scanning holds one scanner. Scan results replace the device list while keeping the same
     * scanner instance, so mutate leaves it running.
     */
    private fun reduce(current: State.Scanning, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        // Return goes back one step. Setup-required models go back to the pairing-mode screen, an
        // auto-selected model ends the flow, and otherwise the saved-readers list is reloaded with
        // a new loader.
        action is Action.Return -> when {
            current.model.isSetupRequired() ->
                State.StartPairingMode(current.model, current.isModelAutoSelected)
            current.isModelAutoSelected ->
                State.Invalid
            else ->
                State.Loading(invalidateIfEmpty = false, readersInfoLoaderFactory())
        }
        // Selecting a device only asks the scanner to select it. The scanner's Done state, with
        // the device, moves the flow to CheckingBondStatus with no direct-pair type.
        action is Action.BondDevice -> current.apply { readerScanner.action(ReaderScanner.Action.Select(action.address)) }
        action is Action.ReaderScannerStateChanged -> when (val state = action.state) {
            is ReaderScanner.State.Initial -> current

            is ReaderScanner.State.InitializingScanner -> current

            is ReaderScanner.State.Scanning ->
                State.Scanning(current.model, state.devices, current.isModelAutoSelected, current.readerScanner)

            is ReaderScanner.State.StoppingScanner -> current

            is ReaderScanner.State.Done ->
                State.CheckingBondStatus(
                    model = current.model,
                    device = state.device,
                    isModelAutoSelected = current.isModelAutoSelected,
                    directlyPairType = null
                )

            is ReaderScanner.State.Failed ->
                State.Scanning(
                    current.model,
                    emptyList(),
                    current.isModelAutoSelected,
                    readerScannerFactory(current.model)
                )

            is ReaderScanner.State.BluetoothDisabled -> State.BluetoothDisabled(current)
        }
        // For an auto-selected model, Info shows model information and Info's Return or Continue
        // restarts scanning. Otherwise it reopens model selection with an empty list and a new
        // picker, which mutate starts so the list gets filled.
        action is Action.Info -> when {
            current.isModelAutoSelected -> State.Info(current.model, current.isModelAutoSelected)
            else -> State.SelectModel(emptyList(), readerModelPickerFactory())
        }
        action is Action.SwitchToDirectPair -> State.Loading(invalidateIfEmpty = false, readersInfoLoader = readersInfoLoaderFactory(), directPair = action.directPair)
        else -> current
    }

    /**
     * On entering this state, mutate attaches the readers-manager observer. The decision is made
     * on the manager's next reported state.
     */
    private fun reduce(current: State.CheckingBondStatus, action: Action): State {
        return when {
            action is Action.Stop -> State.Invalid
            action is Action.Return ->
                State.Scanning(
                    model = current.model,
                    devices = emptyList(),
                    isModelAutoSelected = current.isModelAutoSelected,
                    readerScanner = readerScannerFactory(current.model)
                )
            // Empty or no matching reader starts bonding with a new bonder for this model and
            // device. A saved reader whose tag equals the device address, for example tag AA:BB
            // for device AA:BB, skips bonding and reports success. Any other manager state ends
            // the flow.
            action is Action.ReadersManagerStateChanged -> {
                when (val state = action.state) {
                    is ReadersManager.State.Empty ->
                        State.Bonding(
                            model = current.model,
                            device = current.device,
                            isModelAutoSelected = current.isModelAutoSelected,
                            directlyPairType = current.directlyPairType,
                            readerBonder = readerBonderFactory(current.model, current.device)
                        )
                    is ReadersManager.State.HasReaders -> state
                        .readers
                        .firstOrNull { it.tag == current.device.address }
                        ?.let {
                            State.BondSuccess(it.tag, it.info, current.directlyPairType)
                        }
                        ?: run {
                            State.Bonding(
                                model = current.model,
                                device = current.device,
                                isModelAutoSelected = current.isModelAutoSelected,
                                directlyPairType = current.directlyPairType,
                                readerBonder = readerBonderFactory(current.model, current.device)
                            )
                        }
                    else -> State.Invalid
                }
            }
            else -> current
        }
    }

    /**
     * All five bonding states share this shape. Return abandons bonding for a fresh scan, and
     * because the bonder is absent from Scanning, mutate stops it. Bonder updates are mapped by
     * onBondingOngoing.
     */
    private fun reduce(current: State.Bonding, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        action is Action.ReaderBonderStateChanged -> {
            onBondingOngoing(
                current = current,
                model = current.model,
                device = current.device,
                readerBonder = current.readerBonder,
                isModelAutoSelected = current.isModelAutoSelected,
                directlyPairType = current.directlyPairType,
                state = action.state
            )
        }
        else -> current
    }

    private fun reduce(current: State.AdvertisingStopNeeded, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        // Continue only tells the bonder to go on. The state changes when the bonder reports its
        // next state.
        action is Action.Continue -> {
            current.apply { readerBonder.action(ReaderBonder.Action.ContinueBonding) }
        }
        action is Action.ReaderBonderStateChanged -> {
            onBondingOngoing(
                current = current,
                model = current.model,
                device = current.device,
                readerBonder = current.readerBonder,
                isModelAutoSelected = current.isModelAutoSelected,
                directlyPairType = current.directlyPairType,
                state = action.state
            )
        }
        else -> current
    }

    private fun reduce(current: State.ConfirmCode, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        // The user's confirmation is forwarded to the bonder. The state stays until the bonder
        // moves on.
        action is Action.ConfirmCode -> {
            current.apply { readerBonder.action(ReaderBonder.Action.ConfirmCode) }
        }
        action is Action.ReaderBonderStateChanged -> {
            onBondingOngoing(
                current = current,
                model = current.model,
                device = current.device,
                readerBonder = current.readerBonder,
                isModelAutoSelected = current.isModelAutoSelected,
                directlyPairType = current.directlyPairType,
                state = action.state
            )
        }
        else -> current
    }

    /**
     * ConfirmCodeOnReader takes no user confirmation action here. It moves on only on bonder
     * updates, Return or Stop.
     */
    private fun reduce(current: State.ConfirmCodeOnReader, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        action is Action.ReaderBonderStateChanged -> {
            onBondingOngoing(
                current = current,
                model = current.model,
                device = current.device,
                readerBonder = current.readerBonder,
                isModelAutoSelected = current.isModelAutoSelected,
                directlyPairType = current.directlyPairType,
                state = action.state
            )
        }
        else -> current
    }

    private fun reduce(current: State.FinalizingBonding, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        action is Action.ReaderBonderStateChanged -> {
            onBondingOngoing(
                current = current,
                model = current.model,
                device = current.device,
                readerBonder = current.readerBonder,
                isModelAutoSelected = current.isModelAutoSelected,
                directlyPairType = current.directlyPairType,
                state = action.state
            )
        }
        else -> current
    }

    /**
     * After success, Return and Continue both reload the saved readers with a new loader and no
     * direct-pair data. If that list comes back empty, the flow goes on to model selection.
     */
    private fun reduce(current: State.BondSuccess, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return -> State.Loading(false, readersInfoLoaderFactory())
        action is Action.Continue -> State.Loading(false, readersInfoLoaderFactory())
        else -> current
    }

    /**
     * A failed bond lets the user rescan for the same model. The failed bonder was already dropped
     * on entering BondFailed.
     */
    private fun reduce(current: State.BondFailed, action: Action): State = when {
        action is Action.Stop -> State.Invalid
        action is Action.Return ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        action is Action.Continue ->
            State.Scanning(
                model = current.model,
                devices = emptyList(),
                isModelAutoSelected = current.isModelAutoSelected,
                readerScanner = readerScannerFactory(current.model)
            )
        else -> current
    }

    /**
     * Invalid is terminal. No state holds a worker in Invalid, so reaching it stops and detaches
     * everything through mutate, and later actions, including Stop, change nothing.
     */
    private fun reduce(current: State.Invalid, action: Action): State = current

    /**
     * Maps a bonder state to a settings state and passes the same bonder along. This keeps the
     * bonder attached through code confirmation and finalizing. Done and Failed produce states
     * without a bonder, so mutate then stops it. Bonder states not listed here keep the current
     * state.
     */
    private fun onBondingOngoing(
        current: State,
        model: ReaderModel,
        device: Device,
        readerBonder: ReaderBonder,
        isModelAutoSelected: Boolean,
        directlyPairType: DirectPairType?,
        state: ReaderBonder.State
    ): State {
        return when (state) {
            is ReaderBonder.State.Connecting -> State.Bonding(model, device, isModelAutoSelected, directlyPairType, readerBonder)
            is ReaderBonder.State.ConfirmCode -> State.ConfirmCode(state.code, model, device, isModelAutoSelected, directlyPairType, readerBonder)
            is ReaderBonder.State.ConfirmCodeOnReader -> State.ConfirmCodeOnReader(state.code, model, device, isModelAutoSelected, directlyPairType, readerBonder)
            is ReaderBonder.State.AdvertisingStopNeeded -> State.AdvertisingStopNeeded(model, device, isModelAutoSelected, directlyPairType, readerBonder)
            is ReaderBonder.State.Finalizing -> State.FinalizingBonding(model, device, isModelAutoSelected, directlyPairType, readerBonder)
            is ReaderBonder.State.Done -> State.BondSuccess(state.tag, state.info, directlyPairType)
            is ReaderBonder.State.Failed -> State.BondFailed(state.error, model, device, isModelAutoSelected, directlyPairType)
            else -> current
        }
    }

    /**
     * DatecsV1 is the only model that needs the power-on and pairing-mode steps. Reaching this
     * with DatecsTouchV1 throws AssertionError, so that model must not enter the settings flow.
     */
    private fun ReaderModel.isSetupRequired(): Boolean = when (this) {
        ReaderModel.DatecsV1 -> true
        ReaderModel.DatecsV2 -> false
        ReaderModel.DatecsV3 -> false
        ReaderModel.DatecsTouchV1 -> throw AssertionError()
    }

    /**
     * Builds a Device from direct-pair data when the Bluetooth address is already known, without a
     * scan. The code serves as both name and code, rssi is 0, and isPowerOn is true, since no scan
     * result exists.
     */
    private fun DirectPairData.toDevice(bluetoothAddress: String): Device {
        return Device(
            name = code,
            color = readerColor,
            code = code,
            address = bluetoothAddress,
            rssi = 0,
            isPowerOn = true
        )
    }
}
