package com.torlatro.sdk.feature.qrc.paypal.ui

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRetrieveFailureReason
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.ui.TorlatroResult
import kotlinx.parcelize.Parcelize

/**
 * Result of PayPal QRC retrieving.
 */
public sealed class PayPalQrcRetrieveResult : Parcelable {

    /**
     * Kept empty so extension functions can be declared on PayPalQrcRetrieveResult.Companion.
     * Subclass toString values build on the base name, for example Canceled prints
     * "PayPalQrcRetrieveResult#Canceled".
     */
    public companion object

    /** @suppress */
    public override fun toString(): String = "PayPalQrcRetrieveResult"

    /**
     * Used to indicate that retrieving was cancelled by user.
     */
    @Parcelize
    public class Canceled : PayPalQrcRetrieveResult() {
        /** @suppress */
        override fun toString(): String = super.toString() + "#Canceled"
    }

    /**
     * Used to indicate that retrieving has completed.
     * @property payload [QrcPaymentPayload] representing result of QR Code payment
     */
    @Parcelize
    public class Completed(public override val payload: QrcPaymentPayload) : PayPalQrcRetrieveResult(),
        TorlatroResult.Completed<QrcPaymentPayload> {
        /** @suppress */
        override fun toString(): String = super.toString() + "#Completed"
    }

    /**
     * Used to indicate that retrieving failed.
     * @property reason [PayPalQrcRetrieveFailureReason] fail reason
     */
    @Parcelize
    public class Failed(public override val reason: PayPalQrcRetrieveFailureReason) :
        PayPalQrcRetrieveResult(), TorlatroResult.Failed {
        /** @suppress */
        override fun toString(): String = super.toString() + "#Failed"
    }
}
