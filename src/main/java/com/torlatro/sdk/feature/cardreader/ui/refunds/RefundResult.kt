/*
 * Models the three outcomes of a refund flow as a parcelable sealed hierarchy, so a result can be
 * passed through a Bundle or Intent. Each subclass has its own CREATOR companion. Failed and
 * Completed each write one nested parcelable and read it back with that type's class loader.
 * Canceled writes nothing.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.ui.TorlatroResult

sealed class RefundResult : Parcelable {
    class Canceled : RefundResult(), TorlatroResult.Cancelled {
        companion object CREATOR : Parcelable.Creator<Canceled> {
            /**
             * Canceled carries no data, so a new instance is returned without reading anything,
             * which matches its empty writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel) = Canceled()

            override fun newArray(size: Int) = arrayOfNulls<Canceled?>(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {

        }

        override fun describeContents() = 0
    }

    class Failed(override val reason: RefundFailureReason) : RefundResult(), TorlatroResult.Failed {
        companion object CREATOR : Parcelable.Creator<Failed?> {
            /**
             * If the nested reason reads back as null, no Failed is built and the creator returns
             * null, which is why it is typed Failed?.
             */
            override fun createFromParcel(parcel: Parcel) = parcel.readParcelable<RefundFailureReason>(
                    RefundFailureReason::class.java.classLoader)?.let { Failed(it) }

            override fun newArray(size: Int) = arrayOfNulls<Failed?>(size)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reason, flags)
        }

        override fun describeContents() = 0
    }

    class Completed(override val payload: RefundPayload) : RefundResult(), TorlatroResult.Completed<RefundPayload> {
        companion object CREATOR : Parcelable.Creator<Completed?> {
            /**
             * As with Failed, a null payload makes this return null rather than a Completed.
             */
            override fun createFromParcel(parcel: Parcel) = parcel.readParcelable<RefundPayload>(
                    RefundPayload::class.java.classLoader)?.let { Completed(it) }

            override fun newArray(size: Int) = arrayOfNulls<Completed>(size)
        }

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(payload, flags)
        }

    }
}
