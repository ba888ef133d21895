/*
 * Maps BuildInfo values onto PlatformInfo without caching, so every read reflects the current
 * build values and locale provider.
 */
package com.torlatro.sdk.meta

/**
 * Platform info read from [BuildInfo] on each access.
 */
class PlatformInfoFromBuild(private val build: BuildInfo) : PlatformInfo {
    override val deviceLocale: String
        get() = build.localeProvider()

    override val versionCode: String
        get() = build.versionCode.toString()

    /**
     * Equal levels pass: a build whose version code is 26 is at least Oreo (26).
     */
    override fun isVersionAtLeast(version: Version): Boolean = build.versionCode >= version.code

    override val deviceName: String
        get() = build.device

    /**
     * Brand and model are joined by one space, e.g. "Acme" and "X1" give "Acme X1".
     */
    override val deviceModelBrand: String?
        get() = "${build.brand} ${build.model}"

    override val deviceBrand: String
        get() = build.brand

    override val deviceManufacturer: String
        get() = build.manufacturer

    override val deviceModel: String
        get() = build.model
}
