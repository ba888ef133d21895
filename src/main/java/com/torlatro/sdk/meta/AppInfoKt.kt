/*
 * Holds the length limits, the template and the regexes that AppInfoImpl uses to build userAgent.
 * The first create uses the shared Platform.info; the second takes a PlatformInfo from the caller.
 */
@file:JvmName("AppInfoKt")

package com.torlatro.sdk.meta

import android.content.Context

internal const val APP_NAME_LIMIT = 48

internal const val APP_VERSION_LIMIT = 12

internal const val APP_PACKAGE_LIMIT = 64

internal const val USER_AGENT_TEMPLATE = "{appName} {appVersion} AppId: {appPackage} SDK/2.24.2 (Android {deviceApiLevel}, {deviceModel}, {deviceLocale})"

internal val normalizingRegex = Regex("\\p{Mn}+")

/**
 * The class is negated, so it matches disallowed characters.
 */
internal val allowedRegex = Regex("[^A-Za-z0-9 .\\-_]+")

fun AppInfo.Companion.create(context: Context, deviceId: String): AppInfo = AppInfoImpl(context = context, deviceId = deviceId, platformInfo = Platform.info)

fun AppInfo.Companion.create(context: Context, deviceId: String, info: PlatformInfo): AppInfo = AppInfoImpl(context = context, deviceId = deviceId, platformInfo = info)
