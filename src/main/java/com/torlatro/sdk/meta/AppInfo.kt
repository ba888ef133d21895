/*
 * Describes the host app, the SDK build and the device; the companion carries the create
 * factories.
 */
package com.torlatro.sdk.meta

import com.torlatro.sdk.extensions.Flavor

interface AppInfo : PlatformInfo {
    val appId: String
    val appLocale: String
    val appVersion: String
    val deviceId: String
    val flavor: Flavor
    val sdkVersion: String
    val sdkVersionCode: Int
    val userAgent: String

    companion object
}
