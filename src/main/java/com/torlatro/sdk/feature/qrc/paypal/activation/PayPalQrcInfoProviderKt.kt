/*
 * Builds the UserModule-backed provider through the interface's companion and returns it as the
 * interface type.
 */
package com.torlatro.sdk.feature.qrc.paypal.activation

import android.content.Context
import com.torlatro.sdk.core.user.UserModule

internal fun PayPalQrcInfoProvider.Companion.create(userModule: UserModule, context: Context): PayPalQrcInfoProvider =
    PayPalQrcInfoProviderImpl(userModule, context)
