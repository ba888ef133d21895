/*
 * Turns Publish and Unpublish actions into a two-state machine and starts or stops background work
 * only when the state really changes. action runs reduce inside state.update, and reduce picks the
 * next state from the current one. The callback given to MutableState.create passes the old and
 * new state to mutate, which enqueues work on a move into Connected and cancels it on a move into
 * Disconnected. A repeated Publish or Unpublish returns the current state, so mutate sees no
 * change and neither call is repeated.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState

internal class UpdateNotificationWorkerLinkerImpl(
    private val workManagerWrapper: WorkManagerWrapper
) : UpdateNotificationWorkerLinker {
    sealed class State {
        object Disconnected : State()
        object Connected : State()
    }

    /**
     * Starts Disconnected, so the first Publish enqueues work, and an Unpublish before any Publish
     * cancels nothing.
     */
    private val state = MutableState.create(State.Disconnected as State, ::mutate)

    override fun action(action: UpdateNotificationWorkerLinker.Action) {
        state.update { reduce(it, action) }
    }

    internal fun mutate(old: State, updated: State) {
        if (old !is State.Connected && updated is State.Connected) {
            workManagerWrapper.enqueueWork()
        }

        if (old !is State.Disconnected && updated is State.Disconnected) {
            workManagerWrapper.cancelWork()
        }
    }

    internal fun reduce(
        current: State,
        action: UpdateNotificationWorkerLinker.Action
    ) = when (current) {
        is State.Disconnected -> reduce(current, action)
        is State.Connected -> reduce(current, action)
    }

    private fun reduce(
        @Suppress("UNUSED_PARAMETER") current: State.Disconnected,
        action: UpdateNotificationWorkerLinker.Action
    ) = when (action) {
        is UpdateNotificationWorkerLinker.Action.Publish -> State.Connected
        is UpdateNotificationWorkerLinker.Action.Unpublish -> current
    }

    private fun reduce(
        @Suppress("UNUSED_PARAMETER") current: State.Connected,
        action: UpdateNotificationWorkerLinker.Action
    ) = when (action) {
        is UpdateNotificationWorkerLinker.Action.Publish -> current
        is UpdateNotificationWorkerLinker.Action.Unpublish -> State.Disconnected
    }
}
