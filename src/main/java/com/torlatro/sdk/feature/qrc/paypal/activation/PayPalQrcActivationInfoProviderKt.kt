/*
 * Builds the Context-backed implementation for a fixed, possibly null, country through the
 * interface's companion.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.android.entities.CountryId

internal fun PayPalQrcActivationInfoProvider.Companion.create(
    countryId: CountryId?,
    context: Context
): PayPalQrcActivationInfoProvider =
    PayPalQrcActivationInfoProviderImpl(countryId, context)
