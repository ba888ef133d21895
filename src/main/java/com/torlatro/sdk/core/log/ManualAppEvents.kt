package com.torlatro.sdk.core.log

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State

private const val PREF_NAME = "zalsaVel-SDK-Manual-App-Events"

private const val DEVICE_LOG_TAG = "IOS_SEND_DEVICE_LOGS"

private const val REPORT_TAG = "ManualAppEvent"

interface ManualAppEvents {

    fun start()

    companion object {

        // Builds the default implementation. Its repository keeps one Long per user UUID in
        // app-private shared preferences named PREF_NAME.
        fun create(
            context: Context,
            userConfig: State<UserConfig>,
            healthMonitor: HealthMonitor,
        ):
                com.torlatro.sdk.core.log.ManualAppEvents {
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val repository = ManualAppEventsRepositoryImpl(prefs)
            return ManualAppEventsImpl(userConfig, healthMonitor, repository)
        }
    }
}
