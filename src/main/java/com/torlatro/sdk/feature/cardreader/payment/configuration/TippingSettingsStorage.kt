/*
 * Declares tipping settings kept per user and per reader model: an enabled flag, a style and tip
 * percentages, plus a per-user refund tipping flag. create returns the SharedPreferences-backed
 * implementation.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import android.content.Context
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel

interface TippingSettingsStorage {
    companion object {
        fun create(context: Context): TippingSettingsStorage = TippingSettingsStorageImpl(context)
    }

    fun getCustomPercentages(readerModel: ReaderModel, userId: String): List<Int>?
    fun getTippingPercentages(readerModel: ReaderModel, userId: String, defaultPercentages: List<Int>?): List<Int>
    fun getTippingStyle(readerModel: ReaderModel, userId: String): Int
    fun isRefundTippingEnabled(userId: String): Boolean
    fun isTippingEnabled(readerModel: ReaderModel, userId: String): Boolean
    fun setRefundTippingEnabled(userId: String, enabled: Boolean)
    fun setTippingEnabled(readerModel: ReaderModel, userId: String, enabled: Boolean)
    fun setTippingPercentages(readerModel: ReaderModel, userId: String, percentages: List<Int>)
    fun setTippingStyle(readerModel: ReaderModel, userId: String, style: Int)
}
