package com.torlatro.sdk.feature.qrc.ui.refund

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A completed QRC refund: the payment's type and amount, the amount refunded, the refund
 * reference, the payment's transaction id and its uuid.
 */
@Parcelize
class QrcRefund(
    val type: String?,
    val amount: Long,
    val refundedAmount: Long,
    val refundReference: String,
    val transactionId: String?,
    val paymentUuid: String,
) : Parcelable
