/*
 * Defines the two parcelable outcomes of a QR payment: Failed with a FailureReason and Completed
 * with the QrcPayment. Each also implements the matching TorlatroResult interface, so the
 * container can prepare it as the SDK result. Each concrete class carries its own CREATOR, because
 * Parcelable lookup goes by the concrete class. Cancellation has no type here; the container
 * reports it as TorlatroResult.Cancelled.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.ui.FailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Qrc payment result
 */
public sealed class QrcPaymentResult: Parcelable {

    /**
     * The reason defaults to FailureReason.Unknown when none is given, although the container's
     * default mapping always passes one.
     */
    public class Failed constructor(
        public override val reason: FailureReason = FailureReason.Unknown
    ): QrcPaymentResult(), TorlatroResult.Failed {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(reason, flags)
        }

        public companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(parcel: Parcel): Failed {
                // Expects the reason that writeToParcel stored, and the !! throws if it reads back
                // null.
                return Failed(parcel.readParcelable<FailureReason>(Failed::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    public class Completed(
        override val payload: QrcPayment
    ): QrcPaymentResult(), TorlatroResult.Completed<QrcPayment> {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(payload, flags)
        }

        public companion object CREATOR : Parcelable.Creator<Completed> {
            override fun createFromParcel(parcel: Parcel): Completed {
                return Completed(parcel.readParcelable<QrcPayment>(Completed::class.java.classLoader)!!)
            }

            override fun newArray(size: Int): Array<Completed?> {
                return arrayOfNulls(size)
            }
        }
    }
}
