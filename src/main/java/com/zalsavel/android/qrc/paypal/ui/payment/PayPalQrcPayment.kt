/*
 * Parcelable record of a completed payment that goes back to the caller in the result intent: the
 * QR type, the amount, the caller's reference and two optional identifiers.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import android.os.Parcelable
import com.zalsavel.android.qrc.paypal.ui.PayPalQrcType
import kotlinx.parcelize.Parcelize

@Parcelize
class PayPalQrcPayment(
    val type: PayPalQrcType,
    val amount: Long,
    val reference: String?,
    val transactionId: String?,
    val referenceNumber: String?
) : Parcelable
