/*
 * Wraps the app's default SharedPreferences with typed operators, so callers can write prefs[key]
 * to read and prefs[key] = value to write. Reads pick a getter from the reified type parameter.
 * Writes pick a putter from the runtime type of the value and go through the edit helper, which
 * opens, fills and applies one editor per write.
 */
package com.obdatra.sdk.core.internal.store

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

internal object PreferenceHelper {
    const val KEY_STORED_DEVICE_ADDRESS = "KEY_STORED_DEVICE_ADDRESS"
    /**
     * Format pattern whose %s is replaced by a device address, giving one token key per device.
     */
    const val KEY_STORED_TERMINAL_TOKEN_PREFIX = "KEY_STORED_TERMINAL_TOKEN_%s" //device address

    fun defaultPrefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    // SharedPreferencesExt
    @Suppress("UNCHECKED_CAST")
    inline operator fun <reified T : Any> SharedPreferences.get(key: String, defaultValue: T? = null): T? {
        // When defaultValue is null or of another type, Int, Float and Long reads fall back to -1
        // and Boolean reads to false, while a String read falls back to null.
        return when (T::class) {
            String::class -> getString(key, defaultValue as? String) as T?
            Int::class -> getInt(key, defaultValue as? Int ?: -1) as T?
            Boolean::class -> getBoolean(key, defaultValue as? Boolean ?: false) as T?
            Float::class -> getFloat(key, defaultValue as? Float ?: -1f) as T?
            Long::class -> getLong(key, defaultValue as? Long ?: -1) as T?
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    // SharedPreferencesExt
    inline operator fun SharedPreferences.set(key: String, value: Any?) {
        // A null value matches the String? branch and goes through putString. An unsupported type
        // such as Double throws before any editor is opened.
        when (value) {
            is String? -> edit { it.putString(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Long -> edit { it.putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    // SharedPreferencesExt
    inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = edit()
        operation(editor)
        // apply updates the in-memory values at once and writes to disk in the background, without
        // reporting whether the write succeeded.
        editor.apply()
    }
}
