/*
 * Provides the info provider factory and the country lookup that both providers branch on.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.getOrNull
import com.torlatro.android.sdk.core.auth.MerchantConfig

fun PayPalQrcInfoProvider.Companion.create(
    externalConfig: ExternalConfig,
    merchantConfig: MerchantConfig,
    context: Context
): PayPalQrcInfoProvider {
    return PayPalQrcInfoProviderImpl(externalConfig, merchantConfig, context)
}

/**
 * Recomputed on every call: when the external flag is set (default false) the answer is US
 * regardless of user config. Otherwise a Success maps to its user's country and a Failure is
 * handed unchanged to getOrNull.
 */
fun MerchantConfig.getCountryId(
    externalConfig: ExternalConfig
): CountryId? = when {
    externalConfig.getBoolean("PayPalQrc: Simulate UI for US user", false) -> CountryId.US
    else -> when (val userConfig = userConfig) {
        is Success -> Success(userConfig.value.userInfo.countryId)
        is Failure -> userConfig
    }.getOrNull()
}
