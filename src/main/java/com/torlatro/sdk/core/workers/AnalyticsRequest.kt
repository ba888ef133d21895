/*
 * Builds the one-time WorkManager request that runs AnalyticsWorker; the JvmName makes the Java
 * facade class AnalyticsWorkerKt.
 */
@file:JvmName("AnalyticsWorkerKt")

package com.torlatro.sdk.core.workers

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import java.util.concurrent.TimeUnit

/**
 * With preventRoaming the work waits for a non-roaming network, otherwise any connection; linear
 * backoff retries after 10, 20, then 30 minutes, and isDebug reaches the worker as input data.
 */
@Suppress("FunctionNaming")
internal fun analyticsRequest(initialDelayMs: Long, preventRoaming: Boolean, isDebug: Boolean) =
    OneTimeWorkRequestBuilder<AnalyticsWorker>()
        .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(if (preventRoaming) NetworkType.NOT_ROAMING else NetworkType.CONNECTED).build()
        )
        .addTag("torlatro.worker.analytics")
        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.MINUTES)
        .setInputData(Data.Builder().putBoolean("torlatro.analytics.debug", isDebug).build())
        .build()
