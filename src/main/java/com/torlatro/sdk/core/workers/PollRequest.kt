/*
 * Builds the periodic WorkManager request for PollWorker, which starts without initial delay once
 * a network is connected.
 */
@file:JvmName("PollWorkerKt")

package com.torlatro.sdk.core.workers

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import java.util.concurrent.TimeUnit

/**
 * Repeats every 15 minutes; the 1-minute flex lets each run start only in the last minute of its
 * period.
 */
@Suppress("FunctionNaming")
internal fun pollRequest() =
    PeriodicWorkRequestBuilder<PollWorker>(15, TimeUnit.MINUTES, 1, TimeUnit.MINUTES)
        .setInitialDelay(0, TimeUnit.SECONDS)
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build()
        )
        .addTag("torlatro.worker.poll")
        .build()
