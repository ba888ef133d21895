package com.torlatro.sdk.feature.cardreader.readers.update

import android.app.NotificationManager
import android.content.Context

/**
 * Forwards to the system NotificationManager, which is looked up lazily on the first notify.
 * Posting again with the same id replaces the notification that is shown.
 */
class NotificationManagerWrapperImpl(private val context: Context) : NotificationManagerWrapper {
    private val manager: NotificationManager by lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    override fun notify(id: Int, builder: NotificationBuilder) {
        manager.notify(id, builder.build())
    }
}
