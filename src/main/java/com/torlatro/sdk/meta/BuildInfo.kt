package com.torlatro.sdk.meta

/**
 * Provides abstraction on top of android.os.Build.
 */
interface BuildInfo {
    /**
     * A function, so the locale is read at call time and not fixed at creation.
     */
    val localeProvider: () -> String

    val versionCode: Int

    val manufacturer: String

    val model: String

    val product: String

    val device: String

    val brand: String
}
