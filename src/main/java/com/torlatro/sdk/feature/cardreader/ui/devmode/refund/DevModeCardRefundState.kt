/*
 * Lists the states the dev-mode refund screen reacts to. Initial is ignored, Selection and Loading
 * pick a child screen, and Completed and Failed carry a payload or a failure reason.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

internal sealed class DevModeCardRefundState {
    object Initial : DevModeCardRefundState()
    object Selection : DevModeCardRefundState()
    object Loading : DevModeCardRefundState()
    class Completed(val payload: RefundPayload) : DevModeCardRefundState()
    class Failed(val reason: RefundFailureReason) : DevModeCardRefundState()
    object Invalid : DevModeCardRefundState()
}
