/*
 * Declares the update notification manager contract and wires up its default implementation.
 * invoke builds a state observer over the readers manager, a notification manager wrapper and a
 * worker linker. It hands the shared EventsLoop.readers loop to both the observer and the
 * implementation, so state changes are delivered on that loop.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import kotlinx.coroutines.flow.StateFlow

internal interface UpdateNotificationManager {

    /**
     * Init appears only as the starting notificationState value, while state itself starts as
     * Inactive.
     */
    sealed class State {
        object Init : State()
        class Active internal constructor(
            internal val tag: String,
            internal val notification: NotificationBuilder,
        ) : State()

        object Inactive : State()
    }

    companion object {

        operator fun invoke(
            context: Context,
            readersManager: ReadersManager,
            factory: NotificationFactory,
        ): UpdateNotificationManager {
            val readers = EventsLoop.readers
            val observer = UpdateNotificationStateObserver(readersManager, readers)
            val manager = NotificationManagerWrapper(context)
            val linker = UpdateNotificationWorkerLinker(context)
            return UpdateNotificationManagerImpl(
                factory = factory,
                manager = manager,
                linker = linker,
                observer = observer,
                eventsLoop = readers
            )
        }
    }

    val state: com.torlatro.sdk.commons.state.State<State>

    val notificationState : StateFlow<State>

}
