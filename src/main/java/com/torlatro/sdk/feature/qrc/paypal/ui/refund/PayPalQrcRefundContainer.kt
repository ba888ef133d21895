/*
 * Turns the shared refund view model's end states into PayPal results: a Failed state becomes
 * PayPalQrcRefundResult.Failed with its reason converted by toPayPalQrcRefundFailureReason, and a
 * Success state becomes Completed carrying the state's info.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import com.torlatro.sdk.feature.qrc.paypal.refund.toPayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundContainer
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel
import com.torlatro.sdk.ui.TorlatroResult

class PayPalQrcRefundContainer : QrcRefundContainer() {

    override fun failedResult(
        state: QrcRefundViewModel.State.Failed
    ): TorlatroResult {
        return PayPalQrcRefundResult.Failed(
            reason = state.reason.toPayPalQrcRefundFailureReason()
        )
    }

    override fun successResult(
        state: QrcRefundViewModel.State.Success
    ): TorlatroResult {
        return PayPalQrcRefundResult.Completed(
            payload = state.info
        )
    }
}
