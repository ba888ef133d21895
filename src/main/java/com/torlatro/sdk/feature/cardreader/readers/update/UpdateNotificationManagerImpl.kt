/*
 * Keeps the update notification in step with reader update states. Each observer emission reaches
 * onNext, which reduces it against the current state into Active, Inactive or a one-shot success
 * post. The result is mirrored into notificationState, and mutate turns changes into Publish or
 * Unpublish requests to the worker linker. Registration on the events loop happens in init, so
 * callbacks can arrive as soon as construction ends.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import androidx.annotation.VisibleForTesting
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.update.UpdateNotificationWorkerLinker.Action
import kotlinx.coroutines.flow.MutableStateFlow

internal class UpdateNotificationManagerImpl(
    private val factory: NotificationFactory,
    private val manager: NotificationManagerWrapper,
    private val linker: UpdateNotificationWorkerLinker,
    observer: UpdateNotificationStateObserver,
    eventsLoop: EventsLoop,
) : UpdateNotificationManager,
    StateObserver<UpdateNotificationStateObserver.State> {

    override val state: MutableState<UpdateNotificationManager.State> =
        MutableState.create(UpdateNotificationManager.State.Inactive, ::mutate)
    private val _notificationState = MutableStateFlow<UpdateNotificationManager.State>(UpdateNotificationManager.State.Init)
    override val notificationState = _notificationState

    init {
        observer.state.addObserver(this, eventsLoop)
    }

    /**
     * Publishes when entering Active or when the builder instance changes, compared by identity
     * rather than equality. Unpublishes only on the move into Inactive, so repeated Inactive
     * values send nothing, and Init sends nothing.
     */
    @VisibleForTesting
    internal fun mutate(
        old: UpdateNotificationManager.State,
        new: UpdateNotificationManager.State
    ): Unit = when (new) {

        is UpdateNotificationManager.State.Active -> {
            if (old !is UpdateNotificationManager.State.Active || new.notification !== old.notification) linker.action(
                Action.Publish
            )
            Unit
        }

        is UpdateNotificationManager.State.Inactive -> {
            if (old !is UpdateNotificationManager.State.Inactive) linker.action(Action.Unpublish)
            Unit
        }

        else -> Unit
    }

    /**
     * Stays with the notification whose tag the current Active state shows, otherwise takes the
     * first entry. With current tag A and entries [B, A] it keeps A, and if A is gone it picks B.
     * An empty HasUpdates list makes first() throw, and picking a NotUpdating entry throws
     * AssertionError.
     */
    @VisibleForTesting
    internal fun reduce(
        current: UpdateNotificationManager.State,
        state: UpdateNotificationStateObserver.State
    ) = when (state) {

        !is UpdateNotificationStateObserver.State.HasUpdates -> {
            UpdateNotificationManager.State.Inactive
        }

        else -> {

            val notification = when (current) {
                is UpdateNotificationManager.State.Active -> {
                    state.notifications.find { it.tag == current.tag }
                }

                is UpdateNotificationManager.State.Inactive, is UpdateNotificationManager.State.Init -> null
            } ?: state.notifications.first()

            when (notification) {

                is UpdateNotificationState.NotUpdating -> throw AssertionError()

                is UpdateNotificationState.InProgress -> UpdateNotificationManager.State.Active(
                    tag = notification.tag,
                    notification = factory.create(
                        NotificationFactory.Type.ReaderUpdating(notification.progress)
                    )
                )

                is UpdateNotificationState.Rebooting -> {
                    UpdateNotificationManager.State.Active(
                        tag = notification.tag,
                        notification = factory.create(
                            NotificationFactory.Type.ReaderBooting
                        )
                    )
                }

                is UpdateNotificationState.Success -> UpdateNotificationManager.State.Inactive.also {
                    // Success posts its own notification directly under NOTIFICATION_SUCCESS_ID
                    // and returns Inactive, so mutate then unpublishes the progress notification.
                    manager.notify(
                        NOTIFICATION_SUCCESS_ID,
                        factory.create(
                            NotificationFactory.Type.UpdateSuccess
                        )
                    )
                }
            }
        }
    }

    /**
     * The reduced value is written to notificationState inside the update block, so the flow
     * receives each result as reduce computes it.
     */
    override fun onNext(state: UpdateNotificationStateObserver.State) {
        this.state.update {
            reduce(it, state).also {
                _notificationState.value = it
            }
        }
    }
}
