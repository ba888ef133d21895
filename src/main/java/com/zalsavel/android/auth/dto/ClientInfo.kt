/*
 * Holds the nine device and app fields a client reports and turns them into one flat JSON object
 * string, with each key named exactly as its property.
 */
package com.zalsavel.android.auth.dto

import org.json.JSONObject

/**
 * The device and app a request comes from, as the user config request sends it.
 */
data class ClientInfo(
    val deviceName: String,
    val deviceModel: String,
    val platform: String,
    val deviceLocale: String,
    val platformVersion: String,
    val appBuild: String,
    val appVersion: String,
    val appName: String,
    val deviceUuid: String,
) {
    /**
     * Each put returns the same JSONObject, so the chain fills one object before it is turned into
     * text.
     */
    fun toJson(): String = JSONObject()
        .put("deviceName", deviceName)
        .put("deviceModel", deviceModel)
        .put("platform", platform)
        .put("deviceLocale", deviceLocale)
        .put("platformVersion", platformVersion)
        .put("appBuild", appBuild)
        .put("appVersion", appVersion)
        .put("appName", appName)
        .put("deviceUuid", deviceUuid)
        .toString()
}
