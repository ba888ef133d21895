/*
 * Holds either the retrieved payment or a failure reason, and is built by converting an in-store
 * session result.
 */
package com.torlatro.sdk.feature.qrc.network

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason

internal sealed class QrcRetrievePaymentResult {

    class Completed(
        val payment: QrcPayment
    ) : QrcRetrievePaymentResult()

    class Failed(
        val reason: RetrieveFailureReason
    ) : QrcRetrievePaymentResult()
}
