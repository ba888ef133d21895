package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context

/**
 * Posts a notification under an id. invoke returns the Context-backed implementation.
 */
interface NotificationManagerWrapper {
    fun notify(id: Int, builder: NotificationBuilder)

    companion object {
        operator fun invoke(context: Context): NotificationManagerWrapper = NotificationManagerWrapperImpl(context)
    }
}
