package com.torlatro.sdk.core.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.torlatro.sdk.TorlatroSDKImpl

/**
 * Periodic refresh of the tokens and service URLs on the token-provider auth path.
 */
internal class PollWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        TorlatroSDKImpl.refresh()
        return Result.success()
    }
}
