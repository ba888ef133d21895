/*
 * Keeps a view of the readers reported by ReadersManager as a state machine. Public actions are
 * posted to eventsLoop, reduced by a per-state reducer and stored in a MutableState. On a state
 * change, mutate attaches or detaches the ReadersManager observer and the optional availability
 * observer, depending on which of them the old and new states listen to. Updates from those
 * sources return as Internal actions through the same reducer, so the subscriptions follow the
 * state. Entering Forgetting from Readers sends a Forget to ReadersManager, and Failed absorbs
 * every later action.
 */
package com.torlatro.sdk.feature.cardreader.readers.pairing

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

internal class ReadersInfoLoaderImpl(
    private val eventsLoop: EventsLoop,
    private val readersManager: ReadersManager,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    initialState: ReadersInfoLoader.State = ReadersInfoLoader.State.Initial) : ReadersInfoLoader {

    /**
     * Inside state.update, the current state is reduced, the old state, new state and action are
     * logged, and the reduced state becomes the new value; a no-op transition is logged too.
     */
    private fun actionInternal(action: ReadersInfoLoader.Action) {
        state.update {
            val newState = reduce(it, action)
            Log.ReadersInfoLoader.d("State: $it -> $newState. Action: $action")
            newState
        }
    }

    /**
     * Maps ReadersManager states to Internal actions and applies them directly through
     * actionInternal rather than posting them. Paused and Loading both map to the Loading action,
     * and other states are dropped.
     */
    private val readersManagerObserver = object : StateObserver<ReadersManager.State> {
        override fun onNext(value: ReadersManager.State) {
            when (value) {
                is ReadersManager.State.NoUserProfile -> {
                    actionInternal(ReadersInfoLoader.Action.Internal.NoUserProfile)
                }
                is ReadersManager.State.Paused, is ReadersManager.State.Loading -> {
                    actionInternal(ReadersInfoLoader.Action.Internal.Loading)
                }
                is ReadersManager.State.Empty -> {
                    actionInternal(ReadersInfoLoader.Action.Internal.Empty)
                }
                is ReadersManager.State.HasReaders -> {
                    actionInternal(ReadersInfoLoader.Action.Internal.Readers(value.readers))
                }
                else -> Unit //ignoring
            }
        }
    }

    /**
     * Unlike the ReadersManager observer, this one goes through action, so each availability
     * change is posted to eventsLoop before it is reduced; only Available and BluetoothDisabled
     * produce actions.
     */
    private val readerConnectionAvailabilityObserver = object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
        override fun onNext(value: ReaderConnectionAvailabilityChecker.State) {
            when (value) {
                is ReaderConnectionAvailabilityChecker.State.Available -> {
                    action(ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable)
                }
                is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> {
                    action(ReadersInfoLoader.Action.Internal.BluetoothDisabled)
                }
                else -> Unit //ignoring
            }
        }
    }

    /**
     * Starts at initialState, with mutate handed to MutableState as the hook that receives the old
     * and new state.
     */
    override val state = MutableState.create(initialState, ::mutate)

    /**
     * False only for Initial and Failed. BluetoothDisabled keeps listening so that a later
     * Available can move it back to Loading.
     */
    private fun ReadersInfoLoader.State.getListenToReaderConnectionAvailability() =
        when (this) {
            is ReadersInfoLoader.State.Initial -> {
                false
            }
            is ReadersInfoLoader.State.BluetoothDisabled,
            is ReadersInfoLoader.State.Loading,
            is ReadersInfoLoader.State.Empty,
            is ReadersInfoLoader.State.Readers,
            is ReadersInfoLoader.State.Forgetting -> {
                true
            }
            is ReadersInfoLoader.State.Failed -> {
                false
            }
        }

    /**
     * BluetoothDisabled stops listening to ReadersManager, so no reader list arrives until
     * availability returns and the state goes back to Loading.
     */
    private fun ReadersInfoLoader.State.getListenToReadersManager() =
        when (this) {
            is ReadersInfoLoader.State.Initial -> {
                false
            }
            is ReadersInfoLoader.State.BluetoothDisabled -> {
                false
            }
            is ReadersInfoLoader.State.Loading,
            is ReadersInfoLoader.State.Empty,
            is ReadersInfoLoader.State.Readers,
            is ReadersInfoLoader.State.Forgetting -> {
                true
            }
            is ReadersInfoLoader.State.Failed -> {
                false
            }
        }

    /**
     * An observer is added only when a listen flag goes from false to true, and removed only when
     * it goes from true to false, so moving between listening states never adds it twice. Example:
     * Initial to Loading adds both observers; Loading to BluetoothDisabled removes only the
     * ReadersManager one; BluetoothDisabled to Loading adds it back; entering Failed removes
     * whichever observer is still attached.
     */
    internal fun mutate(old: ReadersInfoLoader.State, state: ReadersInfoLoader.State) {
        if (!old.getListenToReadersManager() && state.getListenToReadersManager()) {
            readersManager.state.addObserver(readersManagerObserver, eventsLoop)
        }
        if (old.getListenToReadersManager() && !state.getListenToReadersManager()) {
            readersManager.state.removeObserver(readersManagerObserver)
        }

        // With no checker supplied, no availability observer is ever attached.
        readerConnectionAvailabilityChecker?.apply {
            if (!old.getListenToReaderConnectionAvailability() && state.getListenToReaderConnectionAvailability()) {
                readerConnectionAvailabilityChecker.state.addObserver(readerConnectionAvailabilityObserver, eventsLoop)
            }
            if (old.getListenToReaderConnectionAvailability() && !state.getListenToReaderConnectionAvailability()) {
                readerConnectionAvailabilityChecker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }

        // Forget is sent only when entering Forgetting from Readers. A second Forget while
        // Forgetting is ignored.
        if (old is ReadersInfoLoader.State.Readers && state is ReadersInfoLoader.State.Forgetting) {
            readersManager.action(ReadersManager.Action.Forget(state.tag))
        }
    }

    /**
     * Posts the action to eventsLoop, so it is reduced there rather than inline in the caller.
     */
    override fun action(action: ReadersInfoLoader.Action) {
        eventsLoop.post { actionInternal(action) }
    }

    /**
     * The when has no else branch, so the compiler makes it cover every state, and a new state
     * needs a reducer here.
     */
    private fun reduce(current: ReadersInfoLoader.State, action: ReadersInfoLoader.Action) = when (current) {
        is ReadersInfoLoader.State.Initial -> current.reduce(action)
        is ReadersInfoLoader.State.BluetoothDisabled -> current.reduce(action)
        is ReadersInfoLoader.State.Loading -> current.reduce(action)
        is ReadersInfoLoader.State.Empty -> current.reduce(action)
        is ReadersInfoLoader.State.Readers -> current.reduce(action)
        is ReadersInfoLoader.State.Forgetting -> current.reduce(action)
        is ReadersInfoLoader.State.Failed -> current.reduce(action)
    }

    /**
     * Only Start and Stop are accepted; any other action, such as Forget or an Internal update,
     * throws IllegalTransitionException.
     */
    private fun ReadersInfoLoader.State.Initial.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Start -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * Only a returning connection moves back to Loading; a repeated BluetoothDisabled keeps this
     * state, and reader list actions or Forget throw.
     */
    private fun ReadersInfoLoader.State.BluetoothDisabled.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> this
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * ReadersManager updates lead to Empty, Readers or Failed(NotAuthenticated). Repeated Loading
     * and Available keep this state, and Forget throws.
     */
    private fun ReadersInfoLoader.State.Loading.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Loading -> this
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> this
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * Same transitions as Loading, except that a Loading update goes back to Loading and a
     * repeated Empty keeps this state; Forget throws.
     */
    private fun ReadersInfoLoader.State.Empty.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty -> this
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> this
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> ReadersInfoLoader.State.BluetoothDisabled
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * Forget moves to Forgetting only when some reader has the given tag; otherwise this state is
     * returned unchanged. Example: with readers tagged a and b, Forget(c) stays in Readers, while
     * Forget(a) gives Forgetting(a, [a, b]), and mutate then sends Forget(a) to ReadersManager.
     */
    @Suppress("ComplexMethod")
    private fun ReadersInfoLoader.State.Readers.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Forget -> {
            if (readers.isEmpty() || readers.all { it.tag != action.tag }) {
                this
            } else {
                ReadersInfoLoader.State.Forgetting(action.tag, this.readers)
            }
        }
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> {
            this
        }
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> {
            ReadersInfoLoader.State.BluetoothDisabled
        }
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * Forgetting ends with the next Loading, Readers or Empty update from ReadersManager, which
     * replaces it with that outcome.
     */
    private fun ReadersInfoLoader.State.Forgetting.reduce(action: ReadersInfoLoader.Action) = when (action) {
        is ReadersInfoLoader.Action.Internal.Loading -> ReadersInfoLoader.State.Loading
        is ReadersInfoLoader.Action.Internal.Readers -> ReadersInfoLoader.State.Readers(action.readers)
        is ReadersInfoLoader.Action.Internal.Empty -> ReadersInfoLoader.State.Empty
        is ReadersInfoLoader.Action.Stop -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.Cancelled)
        is ReadersInfoLoader.Action.Forget -> this
        is ReadersInfoLoader.Action.Internal.NoUserProfile -> ReadersInfoLoader.State.Failed(ReadersInfoLoader.Error.NotAuthenticated)
        is ReadersInfoLoader.Action.Internal.ReaderConnectionAvailable -> {
            this
        }
        is ReadersInfoLoader.Action.Internal.BluetoothDisabled -> {
            ReadersInfoLoader.State.BluetoothDisabled
        }
        else -> throw IllegalTransitionException(this, action)
    }

    /**
     * Failed is terminal: every action, Start included, returns the same state.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun ReadersInfoLoader.State.Failed.reduce(action: ReadersInfoLoader.Action) = this

    /**
     * Because this is an AssertionError, code that catches only Exception does not catch it.
     */
    class IllegalTransitionException(state: ReadersInfoLoader.State, action: ReadersInfoLoader.Action) :
        AssertionError("Invalid action $action in state $state")
}
