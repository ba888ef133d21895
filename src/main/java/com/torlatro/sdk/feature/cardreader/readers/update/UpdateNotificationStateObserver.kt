package com.torlatro.sdk.feature.cardreader.readers.update

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager

/**
 * Follows the paired readers' software updates: [State.HasUpdates] lists the readers updating,
 * rebooting, or just updated (an update that ended with the reader back and up to date).
 */
internal class UpdateNotificationStateObserver(
    readersManager: ReadersManager,
    eventsLoop: EventsLoop,
) : StateObserver<ReadersManager.State> {

    sealed class State {
        object NoUpdates : State()
        class HasUpdates(val notifications: List<UpdateNotificationState>) : State()
    }

    val state = MutableState.create<State>(State.NoUpdates)

    /**
     * The last update step seen per reader, to tell a finished update from a reader that never
     * updated.
     */
    private var last: Map<String, UpdateNotificationState> = emptyMap()

    init {
        readersManager.state.addObserver(this, eventsLoop)
    }

    override fun onNext(state: ReadersManager.State) {
        val readers = (state as? ReadersManager.State.HasReaders)?.readers.orEmpty()
        val current = readers.associate { it.tag to it.toNotificationState() }
        val notifications = current.values.filter { it !is UpdateNotificationState.NotUpdating }
        last = current
        this.state.update { if (notifications.isEmpty()) State.NoUpdates else State.HasUpdates(notifications) }
    }

    private fun CardReaderState.toNotificationState(): UpdateNotificationState {
        val update = (this as? CardReaderState.Connected)?.updateState
        val before = last[tag]
        return when {
            update is ReaderSoftwareUpdateState.InProgress -> UpdateNotificationState.InProgress(tag, update.progress.toInt())
            update is ReaderSoftwareUpdateState.Rebooting -> UpdateNotificationState.Rebooting(tag)
            // A reader disconnects while rebooting, so the step stays until it is back.
            this !is CardReaderState.Connected && before is UpdateNotificationState.Rebooting -> before
            update is ReaderSoftwareUpdateState.UpToDate &&
                (before is UpdateNotificationState.Rebooting || before is UpdateNotificationState.InProgress) ->
                UpdateNotificationState.Success(tag)
            else -> UpdateNotificationState.NotUpdating(tag)
        }
    }
}
