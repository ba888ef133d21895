/*
 * Supplies the two localized texts of a payment info screen's learn-more section. Each getter
 * picks a US variant of its string resource when the country id resolves to US, and a general
 * variant otherwise. Both getters recompute the country on every read, so a change in
 * merchantConfig or externalConfig shows up on the next access without rebuilding the provider.
 */
package com.zalsavel.android.qrc.paypal.payment

import android.content.Context
import androidx.annotation.StringRes
import com.zalsavel.android.auth.model.CountryId
import com.zalsavel.android.commons.util.ExternalConfig
import com.zalsavel.android.qrc.paypal.activation.getCountryId
import com.zalsavel.android.qrc.paypal.sdk.R
import com.torlatro.android.sdk.core.auth.MerchantConfig

class PayPalQrcPaymentInfoProviderImpl(
    private val externalConfig: ExternalConfig,
    private val context: Context,
    private val merchantConfig: MerchantConfig
) : PayPalQrcPaymentInfoProvider {

    override val learnMoreBody: String
        get() {
            val countryId = merchantConfig.getCountryId(externalConfig)
            return when {
                countryId == CountryId.US -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body_us)
                else -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body)
            }
        }

    override val learnMoreFooter: String
        get() {
            val countryId = merchantConfig.getCountryId(externalConfig)
            // The id is chosen first and marked @StringRes so lint can check that only string
            // resources reach getString.
            @StringRes
            val stringId = when {
                countryId == CountryId.US -> R.string.paypal_qrc_payment_info_lean_more_body_2_us
                else -> R.string.paypal_qrc_payment_info_lean_more_body_2
            }
            return context.getString(stringId)
        }
}
