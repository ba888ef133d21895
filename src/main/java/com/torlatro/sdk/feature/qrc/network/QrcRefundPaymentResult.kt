/*
 * Holds either the refunded payment parsed from a 200 body, or a failure reason decoded from the
 * status code and the error body.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason

internal sealed class QrcRefundPaymentResult {

    class Completed(
        val payment: QrcPayment
    ) : QrcRefundPaymentResult()

    class Failed(
        val reason: RefundFailureReason
    ) : QrcRefundPaymentResult()
}
