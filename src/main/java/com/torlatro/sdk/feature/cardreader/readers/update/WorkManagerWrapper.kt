/*
 * Hides enqueueing and cancelling background work behind two calls, plus nullable access to the
 * WorkManager.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

import androidx.work.WorkManager

internal interface WorkManagerWrapper {
    fun enqueueWork()
    fun cancelWork()
    val workManager: WorkManager?
}
