/*
 * Stores one per-user boolean flag in SharedPreferences, under a key built from the user UUID in
 * the merchant config's user config result. If that result is a Failure there is no key, so reads
 * return false and writes are dropped. Before anything is stored, the default is true only for US
 * merchants. The class also implements the preference change listener, but its callback does
 * nothing.
 */
package com.zalsavel.android.qrc.storage

import android.content.SharedPreferences
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import com.torlatro.android.sdk.core.auth.MerchantConfig

internal class PaymentStorageImpl(
    private val sharedPreferences: SharedPreferences,
    private val merchantConfig: MerchantConfig,
) : PaymentStorage, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Maps the user config result to a key such as "KEY_SHOW_PAYMENT_INFO-abc" for UUID "abc", or
     * to null when userConfig is a Failure.
     */
    private fun generateKey(): String? {
        val userUUID = when (val userConfig = merchantConfig.userConfig) {
            is Success -> Success(userConfig.value.userInfo.userUUID)
            is Failure -> userConfig
        }
        val key = when (userUUID) {
            is Success -> Success("KEY_SHOW_PAYMENT_INFO-${userUUID.value}")
            is Failure -> userUUID
        }
        return key.getOrNull()
    }

    override var shouldOpenInfoOnBoarding: Boolean
        get() {
            val key = generateKey() ?: return false
            // With no stored value, the default is true only when the merchant's countryId is
            // CountryId.US.
            return sharedPreferences.getBoolean(
                key,
                merchantConfig.countryId == CountryId.US
            )
        }
        set(value) {
            val key = generateKey() ?: return
            sharedPreferences.edit().putBoolean(key, value).apply()
        }

    /**
     * Gives null when userConfig is a Failure.
     */
    private val MerchantConfig.countryId: CountryId?
        get() {
            val userInfo = when (val config = userConfig) {
                is Success -> Success(config.value.userInfo)
                is Failure -> config
            }
            val countryId = when (userInfo) {
                is Success -> Success(userInfo.value.countryId)
                is Failure -> userInfo
            }
            return countryId.getOrNull()
        }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) = Unit
}
