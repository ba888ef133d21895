package com.torlatro.sdk.core.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.util.Log

/**
 * Hands the queued analytics records out of the queue; with the debug flag each one is logged.
 */
internal class AnalyticsWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        val debug = inputData.getBoolean("torlatro.analytics.debug", false)
        val records = TorlatroSDKImpl.analytics?.flush().orEmpty()
        if (debug) records.forEach { (adapter, record) -> logger.d("$adapter -> $record") }
        return Result.success()
    }

    private companion object {
        val logger: Log by lazy { Log.get("AnalyticsWorker") }
    }
}
