/*
 * Factory extension on the provider's companion that builds a provider from a user module and
 * context without naming the implementation class.
 */
@file:JvmName("PayPalQrcPaymentInfoProviderKt")

package com.torlatro.sdk.feature.qrc.paypal.payment

import android.content.Context
import com.torlatro.sdk.core.user.UserModule

internal fun PayPalQrcPaymentInfoProvider.Companion.create(
    userModule: UserModule,
    context: Context,
): PayPalQrcPaymentInfoProvider =
    PayPalQrcPaymentInfoProviderImpl(userModule, context)
