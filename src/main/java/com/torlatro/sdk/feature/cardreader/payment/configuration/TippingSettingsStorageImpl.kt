/*
 * Stores tipping settings in a private SharedPreferences file, under keys built from the setting
 * name, the reader model's string form and the user id. Getters first look for values under legacy
 * keys; when one is found, it is removed, copied to the current per-reader keys through the
 * setters, and returned. Every setter called for DatecsV2 also writes the same value for DatecsV1,
 * so those two readers share settings.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import android.content.SharedPreferences
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

internal class TippingSettingsStorageImpl(context: Context) : TippingSettingsStorage {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * Legacy preferences file, read only by isTippingEnabled for its first lookup.
     */
    private val legacyPrefs: SharedPreferences = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
    /**
     * Last fallback for percentages when neither a stored list nor defaultPercentages is
     * available.
     */
    private val legacyDefaultPercentages = listOf(15, 20, 25)
    private val delimiter = ','

    /**
     * Returns null when nothing is stored or the stored text is not a list of integers. Unlike
     * getTippingPercentages, it applies no defaults and reads no legacy key.
     */
    override fun getCustomPercentages(readerModel: ReaderModel, userId: String): List<Int>? = try {
        prefs.getString(getTippingPercentagesKey(readerModel, userId), null).parse()
    } catch (e: NumberFormatException) {
        null
    }

    override fun getTippingPercentages(readerModel: ReaderModel, userId: String, defaultPercentages: List<Int>?): List<Int> {
        // Values stored under the former per-user key are moved to the per-reader keys
        val legacyKey = "tipping-percentages-$userId"
        // The migrated list is written for DatecsV2 (and so DatecsV1) and for DatecsTouchV1, and
        // it is returned for whichever reader was asked. The legacy key is removed first, so a
        // value that cannot be parsed is dropped and the defaults are returned.
        if (prefs.contains(legacyKey)) {
            val legacyValue = try {
                prefs.getString(legacyKey, "").parse()
            } catch (e: NumberFormatException) {
                null
            }
            // apply updates the in-memory values at once, so the removal is seen by the next call
            // even before it reaches disk.
            prefs.edit().remove(legacyKey).apply()
            if (legacyValue != null) {
                setTippingPercentages(ReaderModel.DatecsV2, userId, legacyValue)
                setTippingPercentages(ReaderModel.DatecsTouchV1, userId, legacyValue)
                return legacyValue
            }
            return defaultPercentages ?: legacyDefaultPercentages
        }
        // For example, a stored "10,15,20" gives [10, 15, 20]; with nothing stored and
        // defaultPercentages null, the result is [15, 20, 25].
        return try {
            prefs.getString(getTippingPercentagesKey(readerModel, userId), "").parse()
        } catch (e: NumberFormatException) {
            null
        } ?: defaultPercentages ?: legacyDefaultPercentages
    }

    override fun getTippingStyle(readerModel: ReaderModel, userId: String): Int {
        // Values stored under the former per-user key are moved to the per-reader keys
        val legacyKey = "tipping-style-$userId"
        if (prefs.contains(legacyKey)) {
            // A missing style reads as 0, both here and at the per-reader key.
            val legacyValue = prefs.getInt(legacyKey, 0)
            prefs.edit().remove(legacyKey).apply()
            setTippingStyle(ReaderModel.DatecsV2, userId, legacyValue)
            setTippingStyle(ReaderModel.DatecsTouchV1, userId, legacyValue)
            return legacyValue
        }
        return prefs.getInt(getTippingStyleKey(readerModel, userId), 0)
    }

    override fun isRefundTippingEnabled(userId: String) = prefs.getBoolean(getRefundTippingEnabledKey(userId), false)

    override fun isTippingEnabled(readerModel: ReaderModel, userId: String): Boolean {
        val legacyKey = "TIPPING_ENABLED_LOCALLY $userId"
        // The legacy file is checked before the per-user key. Its value is copied only to the
        // requested reader, plus DatecsV1 when that reader is DatecsV2.
        if (legacyPrefs.contains(legacyKey)) {
            val value = legacyPrefs.getBoolean(legacyKey, false)
            legacyPrefs.edit().remove(legacyKey).apply()
            setTippingEnabled(readerModel, userId, value)
            return value
        }
        // Values stored under the former per-user key are moved to the per-reader keys
        val userKey = "tipping-enabled-$userId"
        if (prefs.contains(userKey)) {
            val value = prefs.getBoolean(userKey, false)
            prefs.edit().remove(userKey).apply()
            setTippingEnabled(ReaderModel.DatecsV2, userId, value)
            setTippingEnabled(ReaderModel.DatecsTouchV1, userId, value)
            return value
        }
        // Once both legacy keys are gone, each reader reads its own flag, defaulting to false.
        return prefs.getBoolean(getTippingEnabledKey(readerModel, userId), false)
    }

    override fun setRefundTippingEnabled(userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getRefundTippingEnabledKey(userId), enabled).apply()
    }

    override fun setTippingEnabled(readerModel: ReaderModel, userId: String, enabled: Boolean) {
        prefs.edit().putBoolean(getTippingEnabledKey(readerModel, userId), enabled).apply()
        // The recursion stops after one step because the mirrored call is for DatecsV1.
        if (readerModel == ReaderModel.DatecsV2) {
            // DatecsV2 settings are mirrored to DatecsV1
            setTippingEnabled(ReaderModel.DatecsV1, userId, enabled)
        }
    }

    override fun setTippingPercentages(readerModel: ReaderModel, userId: String, percentages: List<Int>) {
        // For example, [10, 15, 20] is stored as the text "10,15,20".
        prefs.edit()
            .putString(getTippingPercentagesKey(readerModel, userId), percentages.joinToString(delimiter.toString(), transform = Int::toString))
            .apply()
        if (readerModel == ReaderModel.DatecsV2) {
            setTippingPercentages(ReaderModel.DatecsV1, userId, percentages)
        }
    }

    override fun setTippingStyle(readerModel: ReaderModel, userId: String, style: Int) {
        prefs.edit().putInt(getTippingStyleKey(readerModel, userId), style).apply()
        if (readerModel == ReaderModel.DatecsV2) {
            setTippingStyle(ReaderModel.DatecsV1, userId, style)
        }
    }

    private fun getRefundTippingEnabledKey(userId: String) = "refund-tipping-enabled-$userId"
    private fun getTippingEnabledKey(readerModel: ReaderModel, userId: String) = "tipping-enabled-$readerModel-$userId"
    private fun getTippingPercentagesKey(readerModel: ReaderModel, userId: String) = "tipping-percentages-$readerModel-$userId"
    private fun getTippingStyleKey(readerModel: ReaderModel, userId: String) = "tipping-style-$readerModel-$userId"
    /**
     * Splits on the delimiter and converts each part with toInt, which throws
     * NumberFormatException on a non-numeric part; a null receiver gives null.
     */
    private fun String?.parse() = this?.split(delimiter)?.map(String::toInt)?.takeIf(List<Int>::isNotEmpty)
}
