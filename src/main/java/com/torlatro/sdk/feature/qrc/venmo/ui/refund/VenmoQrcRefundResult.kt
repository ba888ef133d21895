/*
 * Parcelable results of a Venmo QR code refund, either Completed with the refund payload or Failed
 * with a Venmo failure reason. Each subclass writes exactly one Parcelable to the parcel, and its
 * CREATOR reads that one value back with the subclass's class loader. Because of this,
 * writeToParcel and createFromParcel must stay in step.
 */
package com.torlatro.sdk.feature.qrc.venmo.ui.refund

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.refund.VenmoQrcRefundFailureReason
import com.torlatro.sdk.ui.TorlatroResult

sealed class VenmoQrcRefundResult : Parcelable {

    class Completed(
        override val payload: QrcRefund,
    ) : VenmoQrcRefundResult(), TorlatroResult.Completed<QrcRefund> {

        /**
         * Builds on the base toString, so this prints "VenmoQrcRefundResult#Completed".
         */
        override fun toString(): String = super.toString() + "#Completed"

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(payload, flags)
        }

        companion object CREATOR : Parcelable.Creator<Completed> {

            override fun createFromParcel(parcel: Parcel) =
                Completed(parcel.readParcelable(Completed::class.java.classLoader)!!)

            override fun newArray(size: Int) = arrayOfNulls<Completed>(size)
        }
    }

    class Failed(
        override val reason: VenmoQrcRefundFailureReason,
    ) : VenmoQrcRefundResult(), TorlatroResult.Failed {

        override fun toString(): String = super.toString() + "#" + "Failed"

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reason, flags)
        }

        companion object CREATOR : Parcelable.Creator<Failed> {

            override fun createFromParcel(parcel: Parcel) =
                Failed(parcel.readParcelable(Failed::class.java.classLoader)!!)

            override fun newArray(size: Int) = arrayOfNulls<Failed>(size)
        }
    }

    override fun toString(): String = "VenmoQrcRefundResult"
}
