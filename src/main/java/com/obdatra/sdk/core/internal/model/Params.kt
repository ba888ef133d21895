/*
 * Bundles an application Context, a SchedulerProvider, a Config and SharedPreferences into one
 * value, so all four can be passed together.
 */
package com.obdatra.sdk.core.internal.model

import android.content.Context
import android.content.SharedPreferences
import com.obdatra.sdk.core.internal.Config
import com.obdatra.sdk.core.internal.scheduler.SchedulerProvider

data class Params(
    val appContext: Context,
    val schedulerProvider: SchedulerProvider,
    val hipsConfig: Config,
    val sharedPreferences: SharedPreferences
)
