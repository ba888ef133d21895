/*
 * Device locale, OS version and hardware names as strings; only deviceModelBrand may be null.
 */
package com.torlatro.sdk.meta

interface PlatformInfo {
    val deviceLocale: String
    val versionCode: String
    fun isVersionAtLeast(version: Version): Boolean
    val deviceName: String
    val deviceModelBrand: String?
    val deviceBrand: String
    val deviceManufacturer: String
    val deviceModel: String
}
