/*
 * Stores one activation flag per organization in SharedPreferences, under "enabled" followed by
 * the org id, and reads true when the flag is unset. monitor turns preference-change callbacks
 * into a StateFlow that emits the current value first.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

internal class ActivationStorageImpl(private val prefs: SharedPreferences) :
    ActivationStorage {
    override fun isEnabled(orgId: String): Boolean =
        prefs.getBoolean("enabled$orgId", true)

    /**
     * Wrapping in flow delays creating the listener and state until collection starts, so each
     * collector gets its own listener.
     */
    override fun monitor(orgId: String): Flow<Boolean> = flow { emitAll(monitorOnce(orgId)) }

    private fun monitorOnce(orgId: String): Flow<Boolean> {
        // A StateFlow drops repeats of an equal value, so collectors see only real changes.
        val changeListenerFlow = MutableStateFlow(isEnabled(orgId))
        val listener =
            SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, key: String? ->
                if (key == "enabled$orgId") {
                    changeListenerFlow.tryEmit(isEnabled(orgId))
                }
            }
        // The listener is only registered while the flow is being collected
        return flow {
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // The value is re-read after registering, so a write made before collection started is
            // not missed.
            changeListenerFlow.value = isEnabled(orgId)
            emitAll(changeListenerFlow)
        }.onCompletion {
            // This also runs on cancellation, which is how collection of the never-ending
            // StateFlow ends.
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    override fun setEnabled(orgId: String, enabled: Boolean): Boolean {
        // apply writes asynchronously. The method returns the requested value without reading it
        // back.
        prefs.edit().putBoolean("enabled$orgId", enabled).apply()
        return enabled
    }
}
