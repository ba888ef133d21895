/*
 * Builds a PaymentStorage whose preferences file depends on the payment type. PayPal and Venmo
 * flags therefore live in separate files, even though both use the same per-user key inside
 * PaymentStorageImpl.
 */
package com.zalsavel.android.qrc.storage

import android.content.Context
import com.zalsavel.android.qrc.model.QrcPaymentType
import com.torlatro.android.sdk.core.auth.MerchantConfig

private const val PREF_NAME_PAYPAL = "zalsaVel-Go-PayPalQrc-Sdk-Storage"
private const val PREF_NAME_VENMO = "zalsaVel-Go-VenmoQrc-Sdk-Storage"
private const val KEY_SHOW_PAYMENT_INFO = "KEY_SHOW_PAYMENT_INFO"

fun PaymentStorage.Companion.create(
    paymentType: QrcPaymentType,
    context: Context,
    merchantConfig: MerchantConfig,
): PaymentStorage {
    // This when is used as a value without an else branch, so it must cover every QrcPaymentType;
    // adding a type needs a new file name here.
    val prefName = when (paymentType) {
        QrcPaymentType.PayPal -> PREF_NAME_PAYPAL
        QrcPaymentType.Venmo -> PREF_NAME_VENMO
    }

    // MODE_PRIVATE keeps the file readable only by this app.
    val sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    return PaymentStorageImpl(sharedPreferences, merchantConfig)
}
