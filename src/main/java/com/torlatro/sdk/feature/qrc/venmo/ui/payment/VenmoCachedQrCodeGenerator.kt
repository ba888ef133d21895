/*
 * Builds the shared cached QR code generator with the Venmo inner icon drawable and passes the
 * context straight through.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.payment

import android.content.Context
import com.torlatro.sdk.feature.qrc.ui.payment.CachedQrCodeGenerator
import com.torlatro.sdk.feature.qrc.venmo.R

class VenmoCachedQrCodeGenerator(context: Context) : CachedQrCodeGenerator(context, R.drawable.venmo_qrc_qr_code_inner_icon)
