/*
 * Per-user tipping settings keyed by a user id string: style, preset percentages, and enabled
 * flags for tipping and refund tipping. `create` returns the SharedPreferences-backed
 * implementation.
 */
package com.zalsavel.payments.android.payment.configuration

import android.content.Context

interface TippingSettingsStorage {
    /**
     * The style is an opaque integer code; this interface does not define its values.
     */
    fun getTippingStyle(userId: String): Int
    fun getTippingPercentages(userId: String): List<Int>
    fun setTippingStyle(userId: String, style: Int)
    fun setTippingPercentages(userId: String, percentages: List<Int>)

    fun isTippingEnabled(userId: String): Boolean
    fun setTippingEnabled(userId: String, enabled: Boolean)

    fun isRefundTippingEnabled(userId: String): Boolean
    fun setRefundTippingEnabled(userId: String, enabled: Boolean)

    companion object {
        fun create(context: Context): TippingSettingsStorage =
            TippingSettingsStorageImpl(context)
    }
}
