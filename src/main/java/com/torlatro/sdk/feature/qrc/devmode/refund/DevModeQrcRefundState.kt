/*
 * Lists the states of the developer-mode refund flow. Completed carries the resulting refund, and
 * Failed carries the reason for the failure.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund

sealed class DevModeQrcRefundState {
    object Initial : DevModeQrcRefundState()
    object Selection : DevModeQrcRefundState()
    object Loading : DevModeQrcRefundState()

    class Completed(val refund: QrcRefund) : DevModeQrcRefundState()

    class Failed(
        val reason: RefundFailureReason,
    ) : DevModeQrcRefundState()

    object Invalid : DevModeQrcRefundState()
}
