/*
 * Stores each user's last handled request time as a long in shared preferences, keyed by the user
 * id alone.
 */
package com.torlatro.sdk.core.log

import android.content.SharedPreferences

internal class ManualAppEventsRepositoryImpl(private val prefs: SharedPreferences) :
    ManualAppEventsRepository {

    override fun getLastManualEvent(userUuid: String, defaultValue: Long): Long {
        return prefs.getLong(userUuid, defaultValue)
    }

    override fun setLastManualEvent(userUuid: String, value: Long) {
        // apply updates memory at once and writes to disk asynchronously, so a read right after
        // sees the new value.
        prefs.edit().putLong(userUuid, value).apply()
    }
}
