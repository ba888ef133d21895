/*
 * Models the three outcomes of a Venmo QR retrieval as a parcelable sealed hierarchy, so a result
 * can travel in a Bundle or Intent. Completed carries a payment payload, Failed carries a failure
 * reason, and Canceled carries nothing; constructors are internal, so only this module creates
 * results.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui

import android.os.Parcelable

import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRetrieveFailureReason
import com.torlatro.sdk.ui.TorlatroResult

import kotlinx.parcelize.Parcelize

public sealed class VenmoQrcRetrieveResult : Parcelable {
    /**
     * Subclasses append a suffix to this text, so Completed prints
     * VenmoQrcRetrieveResult#Completed and never its payload.
     */
    override fun toString(): String = "VenmoQrcRetrieveResult"

    public companion object

    @Parcelize
    public class Completed internal constructor(
        override val payload: QrcPaymentPayload
    ) : VenmoQrcRetrieveResult(), TorlatroResult.Completed<QrcPaymentPayload> {
        override fun toString(): String = super.toString() + "#Completed"
    }

    @Parcelize
    public class Canceled internal constructor() : VenmoQrcRetrieveResult() {
        override fun toString(): String = super.toString() + "#Canceled"
    }

    @Parcelize
    public class Failed internal constructor(
        override val reason: VenmoQrcRetrieveFailureReason
    ) : VenmoQrcRetrieveResult(), TorlatroResult.Failed {
        override fun toString(): String = super.toString() + "#Failed"
    }
}
