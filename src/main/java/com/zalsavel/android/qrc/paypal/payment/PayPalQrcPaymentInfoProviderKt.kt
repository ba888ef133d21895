/*
 * Extension on the provider's companion, so callers can get an instance as
 * PayPalQrcPaymentInfoProvider.create(...) without naming the implementation class; the three
 * arguments are passed through unchanged.
 */
package com.zalsavel.android.qrc.paypal.payment

import android.content.Context
import com.zalsavel.android.commons.util.ExternalConfig
import com.torlatro.android.sdk.core.auth.MerchantConfig

fun PayPalQrcPaymentInfoProvider.Companion.create(
    externalConfig: ExternalConfig,
    context: Context,
    merchantConfig: MerchantConfig
): PayPalQrcPaymentInfoProvider {
    return PayPalQrcPaymentInfoProviderImpl(externalConfig, context, merchantConfig)
}
