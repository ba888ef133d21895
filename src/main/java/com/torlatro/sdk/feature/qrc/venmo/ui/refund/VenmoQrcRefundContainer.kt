/*
 * Maps the shared refund view model's end states to Venmo results: success passes the refund info
 * through unchanged, while a failure reason is converted to the Venmo failure reason type.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundContainer
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefundViewModel
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

class VenmoQrcRefundContainer : QrcRefundContainer() {

    override fun successResult(state: QrcRefundViewModel.State.Success): TorlatroResult =
        VenmoQrcRefundResult.Completed(state.info)

    override fun failedResult(state: QrcRefundViewModel.State.Failed): TorlatroResult =
        VenmoQrcRefundResult.Failed(state.reason.toVenmoQrcRefundFailureReason())
}
