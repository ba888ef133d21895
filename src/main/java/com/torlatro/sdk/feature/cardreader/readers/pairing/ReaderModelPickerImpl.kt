/*
 * Drives the choice of reader model as a state machine. Actions are reduced into a new
 * ReaderModelPicker.State, and each transition goes to mutate, which subscribes to the user config
 * and runs scanners only in the states that need them. Public actions are posted to eventsLoop.
 * The user config and scanner observers feed internal actions back through the same reduce step. A
 * single supported model finishes at once, while several lead to a selection state whose entries
 * collect the devices each scanner reports; Done and Failed are terminal.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.android.entities.TransactionConfig
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.ReaderModelPicker.Action

internal class ReaderModelPickerImpl(
    private val supportedModelsProvider: (TransactionConfig) -> List<ReaderModel>,
    private val userConfig: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val eventsLoop: EventsLoop,
    private val scanners: List<ReaderModelPickerScanner>,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
    initialState: ReaderModelPicker.State = ReaderModelPicker.State.Initial
) : ReaderModelPicker {
    /**
     * Thrown by the per-state reducers for an action that the state does not accept. Because it
     * extends AssertionError, which is an Error, a catch of Exception will not stop it.
     */
    class IllegalTransitionException(state: ReaderModelPicker.State, action: ReaderModelPicker.Action) :
        AssertionError("Invalid action $action in state $state")

    /**
     * A null config fails the picker as not authenticated. Otherwise the provider's models for the
     * transaction config pass through the beta flag manager, and an empty result is reported as
     * NoAvailableModels rather than as an empty AvailableModels.
     */
    private val userConfigObserver = object : StateObserver<UserConfig?> {
        override fun onNext(value: UserConfig?) {
            if (value == null) {
                actionInternal(Action.Internal.NoUserConfig)
            } else {
                val supportedReaderModels = v3ReaderBetaFlagManager.updateSupportedReaderModels(
                    value,
                    supportedModelsProvider(value.transactionConfig)
                )
                if (supportedReaderModels.isNotEmpty()) {
                    actionInternal(Action.Internal.AvailableModels(supportedReaderModels))
                } else {
                    actionInternal(Action.Internal.NoAvailableModels)
                }
            }
        }
    }

    /**
     * Only Scanning states carry a model and devices, so an Initial state from a scanner is
     * ignored.
     */
    private val scannerObserver = object : StateObserver<ReaderModelPickerScanner.State> {
        override fun onNext(value: ReaderModelPickerScanner.State) {
            if (value is ReaderModelPickerScanner.State.Scanning) {
                actionInternal(Action.Internal.Detected(value.model, value.detected))
            }
        }
    }

    /**
     * The state is given ::mutate, which takes the old and the new state, so the subscriptions
     * follow the picker's transitions.
     */
    override val state = MutableState.create<ReaderModelPicker.State>(initialState, ::mutate)

    /**
     * Applies the action straight away, without posting. The observers call this directly, and
     * public callers reach it through action().
     */
    private fun actionInternal(action: Action) {
        state.update { current ->
            val next = reduce(current, action)

            Log.readerModelPicker.d("State: $current -> $next. Action: $action")

            next
        }
    }

    // The user config is only observed while models are being loaded or selected
    private val ReaderModelPicker.State.listenToUserConfig: Boolean
        get() = when (this) {
            is ReaderModelPicker.State.Initial -> false
            is ReaderModelPicker.State.Loading -> true
            is ReaderModelPicker.State.SelectModel -> true
            is ReaderModelPicker.State.Done -> false
            is ReaderModelPicker.State.Failed -> false
        }

    /**
     * Subscriptions change only on edges. A SelectModel to SelectModel step, such as a refreshed
     * model list, starts scanners for added models and stops scanners for dropped models.
     */
    internal fun mutate(old: ReaderModelPicker.State, new: ReaderModelPicker.State) {
        // Initial to Loading adds the observer. Loading to SelectModel keeps it, because both
        // states listen. Moving into Done or Failed removes it.
        if (!old.listenToUserConfig && new.listenToUserConfig) {
            userConfig.addObserver(userConfigObserver, eventsLoop)
        }
        if (old.listenToUserConfig && !new.listenToUserConfig) {
            userConfig.removeObserver(userConfigObserver)
        }

        val oldModel = old as? ReaderModelPicker.State.SelectModel
        val newModel = new as? ReaderModelPicker.State.SelectModel

        // On entering SelectModel, only scanners whose readerModel is offered are observed and
        // started. The observer is added before start so that no early Scanning state is missed.
        if (oldModel == null && newModel != null) {
            scanners
                .filter { scanner -> newModel.availableModels.any { it.readerModel == scanner.readerModel } }
                .forEach { scanner ->
                    scanner.state.addObserver(scannerObserver, eventsLoop)
                    scanner.start()
                }
        }
        // On leaving SelectModel for Done or Failed, the scanners that were started for the old
        // offer are unsubscribed and stopped.
        if (oldModel != null && newModel == null) {
            scanners
                .filter { scanner -> oldModel.availableModels.any { it.readerModel == scanner.readerModel } }
                .forEach { scanner ->
                    scanner.state.removeObserver(scannerObserver)
                    scanner.stop()
                }
        }
        // Example: the old offer is A and B, and the new offer is B and C. Scanner A is stopped,
        // scanner C is started, and scanner B keeps running untouched.
        if (oldModel != null && newModel != null) {
            scanners.forEach { scanner ->
                val wasOffered = oldModel.availableModels.any { it.readerModel == scanner.readerModel }
                val isOffered = newModel.availableModels.any { it.readerModel == scanner.readerModel }
                if (wasOffered && !isOffered) {
                    scanner.state.removeObserver(scannerObserver)
                    scanner.stop()
                }
                if (!wasOffered && isOffered) {
                    scanner.state.addObserver(scannerObserver, eventsLoop)
                    scanner.start()
                }
            }
        }
    }

    /**
     * In each branch `current` is smart-cast, so the call resolves to the overload for that
     * subtype instead of recursing into this function.
     */
    private fun reduce(current: ReaderModelPicker.State, action: Action): ReaderModelPicker.State =
        when (current) {
            is ReaderModelPicker.State.Initial -> reduce(current, action)
            is ReaderModelPicker.State.Loading -> reduce(current, action)
            is ReaderModelPicker.State.SelectModel -> reduce(current, action)
            is ReaderModelPicker.State.Done -> reduce(current, action)
            is ReaderModelPicker.State.Failed -> reduce(current, action)
        }

    /**
     * Every model starts with an empty detected list.
     */
    private fun toAvailableModels(readerModels: List<ReaderModel>): List<AvailableModel> =
        readerModels.map { AvailableModel(it, emptyList()) }

    /**
     * The action is queued on eventsLoop, not applied, so state has not changed yet when this
     * returns.
     */
    override fun action(action: Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * Only Start and Stop are valid here. A Stop before Start still ends in Failed with Cancelled.
     */
    private fun reduce(current: ReaderModelPicker.State.Initial, action: Action): ReaderModelPicker.State =
        when (action) {
            is Action.Start -> ReaderModelPicker.State.Loading
            is Action.Stop -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.Cancelled)
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Example: with one model, [A], the picker goes straight to Done(A, true), which skips
     * selection and never starts a scanner. With [A, B] it moves to SelectModel, where both
     * entries have no devices yet. Select is invalid here and throws.
     */
    private fun reduce(current: ReaderModelPicker.State.Loading, action: Action): ReaderModelPicker.State =
        when (action) {
            is Action.Stop -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.Cancelled)
            is Action.Internal.NoUserConfig -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.NotAuthenticated)
            is Action.Internal.NoAvailableModels -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.NoAvailableModel)
            is Action.Internal.AvailableModels -> {
                if (action.availableModels.size == 1) {
                    ReaderModelPicker.State.Done(action.availableModels.first(), true)
                } else {
                    ReaderModelPicker.State.SelectModel(toAvailableModels(action.availableModels))
                }
            }
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * A refreshed model list keeps the devices already detected for models that are still offered.
     * Select builds Done with false, unlike the true used for automatic selection.
     */
    private fun reduce(current: ReaderModelPicker.State.SelectModel, action: Action): ReaderModelPicker.State =
        when (action) {
            is Action.Stop -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.Cancelled)
            is Action.Select -> ReaderModelPicker.State.Done(action.model, false)
            is Action.Internal.AvailableModels -> ReaderModelPicker.State.SelectModel(toAvailableModels(action.availableModels, current.availableModels))
            is Action.Internal.NoUserConfig -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.NotAuthenticated)
            is Action.Internal.NoAvailableModels -> ReaderModelPicker.State.Failed(ReaderModelPicker.Error.NoAvailableModel)
            is Action.Internal.Detected -> ReaderModelPicker.State.SelectModel(
                toAvailableModels(
                    current.availableModels,
                    action.readerModel,
                    action.detected
                )
            )
            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * The result follows the order of readerModels. Example: current is [A with d1, B with d2] and
     * readerModels is [B, C]. The result is [B with d2, C with no devices], and A is dropped.
     */
    private fun toAvailableModels(
        readerModels: List<ReaderModel>,
        current: List<AvailableModel>
    ): List<AvailableModel> =
        readerModels.map { readerModel ->
            AvailableModel(readerModel, current.find { it.readerModel == readerModel }?.detected ?: emptyList())
        }

    /**
     * Replaces the detected list of the matching model. A detection for a model that is not in the
     * list returns an equal copy, so the state does not change.
     */
    private fun toAvailableModels(
        availableModels: List<AvailableModel>,
        readerModel: ReaderModel,
        detected: List<Device>
    ) = availableModels.map { available ->
        if (available.readerModel == readerModel) {
            AvailableModel(available.readerModel, detected)
        } else {
            available
        }
    }

    /**
     * Every action is ignored once Done, including Stop, so no further transition or side effect
     * happens.
     */
    private fun reduce(current: ReaderModelPicker.State.Done, action: Action): ReaderModelPicker.State = current

    /**
     * Failed is terminal in the same way, so a later Stop or refreshed config leaves the error in
     * place.
     */
    private fun reduce(current: ReaderModelPicker.State.Failed, action: Action): ReaderModelPicker.State = current
}
