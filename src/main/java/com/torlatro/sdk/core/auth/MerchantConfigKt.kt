/*
 * Holds volatile auth state shared across threads, and converts app metadata into a client-info
 * record for the auth library.
 */
package com.torlatro.sdk.core.auth

import androidx.lifecycle.MutableLiveData
import com.zalsavel.android.auth.dto.ClientInfo
import com.torlatro.sdk.meta.AppInfo

@Volatile internal var mutableUserConfigState: MutableUserConfigState? = null

/**
 * Volatile only makes reassignments of this set visible to other threads, not changes made inside
 * it.
 */
@Volatile internal var publicApis: Set<MutableLiveData<User.AuthState>> = mutableSetOf()

internal fun AppInfo.toClientInfo(): ClientInfo {
    // A null deviceName or deviceModel becomes an empty string, the platform is always "ANDROID",
    // and platformVersion and appName are always empty.
    return ClientInfo(
        deviceName = deviceName ?: "",
        deviceModel = deviceModel ?: "",
        platform = "ANDROID",
        deviceLocale = deviceLocale,
        platformVersion = "",
        appBuild = versionCode,
        appVersion = appVersion,
        appName = "",
        deviceUuid = deviceId
    )
}
