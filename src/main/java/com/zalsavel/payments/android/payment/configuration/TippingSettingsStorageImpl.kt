/*
 * Persists tipping settings in a private SharedPreferences file, with each key suffixed by the
 * user id. Preset percentages are stored as one comma-joined string and fall back to 15, 20, 25
 * when absent or unreadable. The tipping-enabled flag is migrated from the app's default
 * preferences file on first read. All writes use `apply`, so they are queued to disk
 * asynchronously.
 */
package com.zalsavel.payments.android.payment.configuration

import android.content.Context

internal class TippingSettingsStorageImpl(context: Context) : TippingSettingsStorage {
    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * The app's default preferences file, read only to migrate the old tipping-enabled flag.
     */
    private val legacyPrefs = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    /**
     * Returned whenever no usable stored list exists.
     */
    private val defaultTippingPercentages = listOf(15, 20, 25)
    private val delimiter = ','

    private fun getTippingStyleKey(userId: String) = "tipping-style-$userId"

    private fun getTippingEnabledKey(userId: String) = "tipping-enabled-$userId"

    private fun getTippingPercentagesKey(userId: String) = "tipping-percentages-$userId"

    private fun getRefundTippingEnabledKey(userId: String) = "refund-tipping-enabled-$userId"

    override fun getTippingPercentages(userId: String): List<Int> {
        return try {
            // An unset key reads as "", which splits to [""] and fails `toInt`, so the catch
            // returns the defaults. "10,18,22" becomes [10, 18, 22], while "10,,20" falls back to
            // the defaults.
            val percentages = prefs.getString(getTippingPercentagesKey(userId), "")
                ?.split(delimiter)
                ?.map { it.toInt() }
            if (percentages.isNullOrEmpty()) defaultTippingPercentages else percentages
        } catch (e: NumberFormatException) {
            defaultTippingPercentages
        }
    }

    override fun getTippingStyle(userId: String): Int {
        // Returns 0 when the user has never chosen a style.
        return prefs.getInt(getTippingStyleKey(userId), 0)
    }

    override fun setTippingPercentages(userId: String, percentages: List<Int>) {
        // [15, 20, 25] is stored as "15,20,25"; an empty list stores "", which reads back as the
        // defaults.
        prefs.edit()
            .putString(getTippingPercentagesKey(userId), percentages.joinToString(delimiter.toString()) { "$it" })
            .apply()
    }

    override fun setTippingStyle(userId: String, style: Int) {
        prefs.edit().putInt(getTippingStyleKey(userId), style).apply()
    }

    override fun isTippingEnabled(userId: String): Boolean {
        // A value left in the legacy preferences is moved to the current ones on first read
        val legacyTippingPrefName = "TIPPING_ENABLED_LOCALLY $userId"
        return if (legacyPrefs.contains(legacyTippingPrefName)) {
            val value = legacyPrefs.getBoolean(legacyTippingPrefName, false)
            // The legacy key is removed and the value written to the current file, so every later
            // read for this user skips this branch.
            legacyPrefs.edit().remove(legacyTippingPrefName).apply()
            setTippingEnabled(userId, value)
            value
        } else {
            // Defaults to disabled when nothing has been stored.
            prefs.getBoolean(getTippingEnabledKey(userId), false)
        }
    }

    override fun setTippingEnabled(userId: String, enabled: Boolean) =
        prefs.edit().putBoolean(getTippingEnabledKey(userId), enabled).apply()

    override fun setRefundTippingEnabled(userId: String, enabled: Boolean) =
        prefs.edit().putBoolean(getRefundTippingEnabledKey(userId), enabled).apply()


    /**
     * Refund tipping has no legacy migration and defaults to disabled.
     */
    override fun isRefundTippingEnabled(userId: String): Boolean =
        prefs.getBoolean(getRefundTippingEnabledKey(userId), false)
}
