/*
 * Picks a separate private SharedPreferences file for each QR payment type and wraps it, together
 * with the user module, in PaymentStorageImpl. This keeps PayPal and Venmo settings apart.
 */
package com.torlatro.sdk.feature.qrc.storage

import android.content.Context
import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

private const val KEY_SHOW_PAYMENT_INFO = "KEY_SHOW_PAYMENT_INFO"

private const val PREF_NAME_PAYPAL = "zalsaVel-Go-PayPalQrc-Sdk-Storage"
private const val PREF_NAME_VENMO = "zalsaVel-Go-VenmoQrc-Sdk-Storage"

@Throws(IllegalArgumentException::class)
public fun PaymentStorage.Companion.create(
    paymentType: QrcPaymentType,
    context: Context,
    userModule: UserModule,
): PaymentStorage {

    val prefName =
        when (paymentType) {
            QrcPaymentType.PayPal -> PREF_NAME_PAYPAL
            QrcPaymentType.Venmo -> PREF_NAME_VENMO
            // Klarna has no storage file, so asking for it throws IllegalArgumentException instead
            // of returning a storage.
            QrcPaymentType.Klarna -> {
                throw IllegalArgumentException("Can't handle payment type $paymentType in PaymentStorageImpl")
            }
        }

    val sharedPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    return PaymentStorageImpl(
        userModule,
        sharedPreferences,
    )
}
