/*
 * Stores strings in a named SharedPreferences file that only this app can read.
 */
package com.torlatro.sdk.meta

import android.content.Context

class Preferences(context: Context, name: String): Prefs {
    /**
     * Only this app can read the file.
     */
    private val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String, defaultValue: String?) = preferences.getString(key, defaultValue)

    override fun getOrPut(key: String, defaultValue: String?, generator: () -> String): String {
        val value = preferences.getString(key, defaultValue)
        // A non-null defaultValue is returned without being stored, so the generator runs only
        // when both the stored value and the default are null.
        if (null != value) return value

        // apply() writes to disk asynchronously, but later reads see the value at once.
        return generator().also { generated ->
            preferences.edit().putString(key, generated).apply()
        }
    }
}
