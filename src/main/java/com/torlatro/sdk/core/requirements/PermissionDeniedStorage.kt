package com.torlatro.sdk.core.requirements

import android.content.Context
import com.torlatro.sdk.core.permission.Prerequisite

/**
 * Storage name; renaming it leaves values saved under the old name unread.
 */
private const val PREF_NAME = "zalsaVel-SDK-Permissions"

/**
 * Remembers which runtime permissions the user has denied, so that the next request can send the
 * user to the app's settings instead of a system dialog that would no longer show.
 */
class PermissionDeniedStorage(context: Context) {

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * True when any permission of [permission] was denied at its last request.
     */
    fun isDeniedBefore(permission: Prerequisite.Permission): Boolean =
        permission.identifier.any { prefs.getBoolean(it, false) }

    /**
     * Stores the outcome of a request: false (denied) marks the permission, true clears it.
     */
    fun saveRequestPermissionResult(result: Map<String, Boolean>) {
        prefs.edit().apply {
            result.forEach { (permission, granted) ->
                if (granted) remove(permission) else putBoolean(permission, true)
            }
        }.apply()
    }
}
