/*
 * Chooses learn-more texts by the user's country: US gets dedicated strings, and every other
 * country gets the default ones.
 */
package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.android.entities.CountryId
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.paypal.R

internal class PayPalQrcPaymentInfoProviderImpl(
    private val userModule: UserModule,
    private val context: Context,
) : PayPalQrcPaymentInfoProvider {
    /**
     * A getter, not a stored value, so countryId and the string resource are read again on each
     * access and follow a changed country.
     */
    override val learnMoreBody: String
        get() = when (userModule.countryId) {
            CountryId.US -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body_us)
            else -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body)
        }
    override val learnMoreFooter: String
        get() = when (userModule.countryId) {
            CountryId.US -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2_us)
            else -> context.getString(R.string.paypal_qrc_payment_info_lean_more_body_2)
        }
}
