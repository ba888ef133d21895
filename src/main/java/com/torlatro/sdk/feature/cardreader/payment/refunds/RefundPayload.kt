package com.torlatro.sdk.feature.cardreader.payment.refunds

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the backend answers for a refund that went through.
 */
@Parcelize
class RefundPayload(
    val originalAmount: Long,
    val refundedAmount: Long,
    val cardPaymentUUID: String,
    val cardType: String?,
    val maskedPan: String?,
) : Parcelable

/**
 * What the backend answers for a refund it refused: the result code.
 */
class RefundErrorPayload(val result: String)
