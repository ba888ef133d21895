/*
 * Provides a companion factory that builds PayPalQrcActivationInfoProviderImpl from external
 * config, merchant config and an Android context.
 */
package com.zalsavel.android.qrc.paypal.activation

import android.content.Context
import com.zalsavel.android.commons.util.ExternalConfig
import com.torlatro.android.sdk.core.auth.MerchantConfig

fun PayPalQrcActivationInfoProvider.Companion.create(
    externalConfig: ExternalConfig,
    merchantConfig: MerchantConfig,
    context: Context
): PayPalQrcActivationInfoProvider {
    return PayPalQrcActivationInfoProviderImpl(externalConfig, merchantConfig, context)
}
