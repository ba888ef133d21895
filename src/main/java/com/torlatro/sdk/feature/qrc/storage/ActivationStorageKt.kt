/*
 * Opens the named SharedPreferences file in private mode and wraps it in ActivationStorageImpl.
 * Storages created with the same name share their flags.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.Context

private const val KEY_ENABLED = "enabled"

public fun ActivationStorage.Companion.create(
    context: Context,
    preferencesName: String,
): ActivationStorage {
    val sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
    return ActivationStorageImpl(sharedPreferences)
}
