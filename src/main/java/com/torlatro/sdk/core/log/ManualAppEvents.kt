/*
 * Watches the user config and starts a health-monitor upload when it carries a device-logs request
 * time newer than the one stored for that user. create builds the preferences-backed store and the
 * implementation. Nothing is watched until start registers the observer on the background events
 * loop. The stored time per user stops one request from triggering another upload on every later
 * config change.
 */
package com.torlatro.sdk.core.log

import android.content.Context
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop

private const val PREF_NAME = "zalsaVel-SDK-Manual-App-Events"

private const val DEVICE_LOG_TAG = "IOS_SEND_DEVICE_LOGS"

private const val REPORT_TAG = "ManualAppEvent"

interface ManualAppEvents {

    fun start()

    companion object {

        fun create(
            context: Context,
            userConfig: State<UserConfig>,
            healthMonitor: HealthMonitor,
        ):
                com.torlatro.sdk.core.log.ManualAppEvents {
            // A private preferences file that holds, for each user id, the last request time acted
            // on.
            val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            val repository = ManualAppEventsRepositoryImpl(prefs)
            return ManualAppEventsImpl(userConfig, healthMonitor, repository)
        }
    }
}

/**
 * Acts on the manual app events of the user config: when the device-logs event carries a time
 * later than the last one handled for that user, the health monitor uploads its records.
 */
internal class ManualAppEventsImpl(
    private val userConfig: State<UserConfig>,
    private val healthMonitor: HealthMonitor,
    private val repository: ManualAppEventsRepository,
) : ManualAppEvents, Loggable by loggable(REPORT_TAG) {

    /**
     * Null configs are ignored, so clearing the config never triggers an upload.
     */
    private val observer = StateObserver<UserConfig?> { config ->
        if (config != null) onUserConfig(config)
    }

    override fun start() {
        userConfig.addObserver(observer, EventsLoop.background)
    }

    private fun onUserConfig(config: UserConfig) {
        val userUuid = config.userInfo.userUUID
        // A missing map, a missing key or a non-numeric value ends the check here; for example,
        // "abc" returns while "1500" becomes 1500.
        val requested = config.userInfo.manualAppEvents?.get(DEVICE_LOG_TAG)?.toLongOrNull() ?: return
        // A user never seen before is compared against 0, so any positive request time triggers
        // one upload.
        val last = repository.getLastManualEvent(userUuid, 0L)
        if (requested > last) {
            log("Uploading device logs requested at $requested")
            // The time is stored before the upload, so a later config with the same time does not
            // upload again, even if this upload fails.
            repository.setLastManualEvent(userUuid, requested)
            healthMonitor.upload()
        }
    }
}
