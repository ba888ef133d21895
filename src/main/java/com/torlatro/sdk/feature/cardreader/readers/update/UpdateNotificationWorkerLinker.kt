package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context

/**
 * Starts the notification work when an update notification is to be shown and stops it when none
 * is.
 */
internal interface UpdateNotificationWorkerLinker {
    fun action(action: Action)

    sealed class Action {
        object Publish : Action()
        object Unpublish : Action()
    }

    companion object {
        operator fun invoke(context: Context): UpdateNotificationWorkerLinker =
            UpdateNotificationWorkerLinkerImpl(WorkManagerWrapperImpl(context))
    }
}
