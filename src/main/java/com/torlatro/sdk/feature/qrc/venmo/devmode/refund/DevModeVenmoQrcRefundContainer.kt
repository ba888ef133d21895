/*
 * Turns the dev-mode QR-code refund flow's end states into Venmo results: a completed state passes
 * its refund through, and a failed state has its shared reason translated to the Venmo type.
 */
package com.torlatro.sdk.feature.qrc.venmo.devmode.refund

import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundContainer
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState
import com.torlatro.sdk.feature.qrc.venmo.refund.toVenmoQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.venmo.ui.refund.VenmoQrcRefundResult
import com.torlatro.sdk.ui.TorlatroResult

class DevModeVenmoQrcRefundContainer : DevModeQrcRefundContainer() {

    override fun successResult(state: DevModeQrcRefundState.Completed): TorlatroResult =
        VenmoQrcRefundResult.Completed(state.refund)

    /**
     * The mapping never yields Cancelled, so a dev-mode failure can't report it.
     */
    override fun failedResult(state: DevModeQrcRefundState.Failed): TorlatroResult =
        VenmoQrcRefundResult.Failed(state.reason.toVenmoQrcRefundFailureReason())
}
