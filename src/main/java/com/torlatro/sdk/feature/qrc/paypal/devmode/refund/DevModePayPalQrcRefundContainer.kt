/*
 * Maps the generic dev-mode refund outcomes to PayPal refund results, translating the failure
 * reason into the PayPal-specific type.
 */
package com.torlatro.sdk.feature.qrc.paypal.devmode.refund

import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundContainer
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState
import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.paypal.ui.refund.PayPalQrcRefundResult
import com.torlatro.sdk.ui.TorlatroResult

class DevModePayPalQrcRefundContainer : DevModeQrcRefundContainer() {

    /**
     * Passes the completed state's refund through as is; only the failure path converts its
     * payload.
     */
    override fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult =
        PayPalQrcRefundResult.Completed(state.refund)

    override fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult =
        PayPalQrcRefundResult.Failed(state.reason.toPayPalQrcRefundFailureReason())
}
