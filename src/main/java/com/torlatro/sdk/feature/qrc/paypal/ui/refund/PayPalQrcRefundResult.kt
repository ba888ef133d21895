/*
 * Defines the two parcelable outcomes of a PayPal QR refund. Each outcome also implements the
 * matching TorlatroResult interface, so callers can read the payload or the reason without knowing
 * the subclass. Each subclass writes its single field as a nested Parcelable. Its Creator reads
 * that field back with the subclass's class loader, so the write and the read must stay in step.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.paypal.refund.PayPalQrcRefundFailureReason
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.ui.TorlatroResult

sealed class PayPalQrcRefundResult : Parcelable {

    /**
     * Both subclasses add a suffix to this base string, so a Completed prints as
     * "PayPalQrcPaymentResult#Completed".
     */
    override fun toString(): String = "PayPalQrcPaymentResult"

    class Completed(override val payload: QrcRefund) :
        PayPalQrcRefundResult(),
        TorlatroResult.Completed<QrcRefund> {

        override fun toString(): String = super.toString() + "#Completed"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(payload, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Completed> = Creator()
        }

        class Creator : Parcelable.Creator<Completed> {

            override fun createFromParcel(source: Parcel): Completed = Completed(
                source.readParcelable<QrcRefund>(Completed::class.java.classLoader)!!
            )

            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }

    class Failed(override val reason: PayPalQrcRefundFailureReason) :
        PayPalQrcRefundResult(),
        TorlatroResult.Failed {

        override fun toString(): String = super.toString() + "#Failed"

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Failed> = Creator()
        }

        class Creator : Parcelable.Creator<Failed> {

            override fun createFromParcel(source: Parcel): Failed = Failed(
                source.readParcelable<PayPalQrcRefundFailureReason>(Failed::class.java.classLoader)!!
            )

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }
}
