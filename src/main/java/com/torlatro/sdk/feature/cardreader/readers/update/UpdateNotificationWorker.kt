package com.torlatro.sdk.feature.cardreader.readers.update

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.torlatro.sdk.core.context.KeyTag
import com.torlatro.sdk.core.context.TorlatroGlobalContext
import kotlinx.coroutines.flow.takeWhile

/**
 * The progress notification's id while a reader update is shown.
 */
private const val NOTIFICATION_PROGRESS_ID = -14125122

/**
 * Keeps the app in the foreground with the update's progress notification for as long as a reader
 * update is shown, so the update is not stopped with the app.
 */
internal class UpdateNotificationWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val manager = TorlatroGlobalContext.get(KeyTag(UpdateNotificationManager::class.java), null)
        manager.notificationState
            .takeWhile { it !is UpdateNotificationManager.State.Inactive }
            .collect { state ->
                if (state is UpdateNotificationManager.State.Active) {
                    setForeground(ForegroundInfo(NOTIFICATION_PROGRESS_ID, state.notification.build()))
                }
            }
        return Result.success()
    }
}
