/*
 * Binds the shared cached QR code generator to a PayPal drawable resource, passing the caller's
 * context straight to the base class.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Context
import com.torlatro.sdk.feature.qrc.paypal.R
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator

class PayPalCachedQrCodeGenerator(
    context: Context
) : CachedQrCodeGenerator(context, R.drawable.paypal_qrc_qr_code_inner_icon)
