/*
 * Gathers the host app's identity, the SDK version and a user-agent line, and passes every device
 * question to the given PlatformInfo. Package info is read once in init to set appVersion and
 * userAgent. appLocale is worked out again from the current configuration on each read. The text
 * helpers chain into sanitized.
 */
package com.torlatro.sdk.meta

import android.content.Context
import com.torlatro.sdk.extensions.Flavor
import java.text.Normalizer

/**
 * The same platformInfo also supplies the device fields of userAgent.
 */
class AppInfoImpl(private val context: Context, override val deviceId: String, private val platformInfo: PlatformInfo) : AppInfo, PlatformInfo by platformInfo {

    override val sdkVersion = "2.24.2".also { if (it.isEmpty()) throw AssertionError("Build is broken. Check that versionCode and versionName are properly set") }
    override val sdkVersionCode = 22402
    override val appId = context.applicationContext.packageName
    override val flavor = @Suppress("DEPRECATION") Flavor(false)
    override val appVersion: String
    override val appLocale: String
        get() = appLocaleText

    /**
     * First configured locale as "language_COUNTRY", falling back to "en_US".
     */
    val appLocaleText: String
        get() {
            val locales = context.resources.configuration.locales
            val locale = (if (locales.isEmpty) null else locales)?.get(0) ?: return "en_US"
            val locLanguage = locale.language.takeIf { !it.isNullOrBlank() }
            val locCountry = locale.country.takeIf { !it.isNullOrBlank() }
            // Both parts must be present: a locale with language "de" but no country still gives
            // "en_US".
            if (locLanguage == null || locCountry == null) return "en_US"
            return "${locLanguage.lowercase()}_${locCountry.uppercase()}"
        }
    override val userAgent: String

    /**
     * Keeps the tail, not the head: "1.2.3-beta-build" with limit 12 becomes "3-beta-build".
     */
    fun sized(value: CharSequence, maxLength: Int) = value.takeLast(maxLength).toString()

    fun normalized(value: CharSequence): String {
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then deletes, so "é" becomes "e".
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        return normalizingRegex.replace(decomposed, "")
    }

    fun cleaned(value: CharSequence): String {
        // Each run of characters other than letters, digits, space, dot, hyphen and underscore
        // becomes one "?", so "a€€b" gives "a?b".
        return allowedRegex.replace(value, "?")
    }

    fun sanitized(value: CharSequence, maxLength: Int): String {
        // Trimming comes first, so the limit counts the characters as given, before marks are
        // stripped.
        return sized(value, maxLength).let { normalized(it) }.let { cleaned(it) }
    }

    init {
        val packageManager = context.packageManager
        // A missing package or a null versionName makes construction fail with AssertionError.
        val packageInfo = packageManager.getPackageInfo(context.applicationContext.packageName, 0) ?: throw AssertionError()
        appVersion = packageInfo.versionName ?: throw AssertionError()
        val applicationLabel = packageManager.getApplicationLabel(packageInfo.applicationInfo)
        // Only the app label has its marks stripped. Version and package are only trimmed and
        // masked. Masking turns braces into "?", so these values cannot carry a later placeholder.
        val pattern = USER_AGENT_TEMPLATE
            .replace("{appName}", sanitized(applicationLabel, APP_NAME_LIMIT))
            .replace("{appVersion}", cleaned(sized(appVersion, APP_VERSION_LIMIT)))
            .replace("{appPackage}", cleaned(sized(appId, APP_PACKAGE_LIMIT)))
            .replace("{deviceApiLevel}", platformInfo.versionCode)
        // A null deviceModelBrand becomes "Unknown". Model and locale text go in unmasked.
        userAgent = pattern.replace("{deviceModel}", platformInfo.deviceModelBrand ?: "Unknown")
            .replace("{deviceLocale}", platformInfo.deviceLocale)
    }
}
