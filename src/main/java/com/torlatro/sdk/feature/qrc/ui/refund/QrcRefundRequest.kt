package com.torlatro.sdk.feature.qrc.ui.refund

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.refund.RefundType

/**
 * What a refund screen was asked to do.
 */
class QrcRefundRequest(
    val paymentType: QrcPaymentType,
    val refundType: RefundType,
    val paymentReference: String,
    val refundReference: String,
)
