/*
 * Steps of the simulated refund flow: Initial, then Selection, then Loading, then Completed with a
 * payload or Failed with a reason. Invalid ends the screen without a result.
 */
package com.zalsavel.payments.android.ui.devmode.refund

import com.zalsavel.payments.android.payment.refunds.RefundFailureReason
import com.zalsavel.payments.android.payment.refunds.RefundPayload

internal sealed class DevModeCardRefundState {
    object Initial : DevModeCardRefundState()
    object Selection : DevModeCardRefundState()
    object Loading : DevModeCardRefundState()
    class Completed(val payload: RefundPayload) : DevModeCardRefundState()
    class Failed(val reason: RefundFailureReason) : DevModeCardRefundState()
    object Invalid : DevModeCardRefundState()
}
