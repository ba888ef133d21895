/*
 * Carries a payment's optional transaction id and coordinates and writes them to a Parcel. The id
 * goes in as a nullable string. The coordinates go in as a 1/0 presence flag followed by their own
 * parcel form, which the CREATOR reads back through QrcCoordinates.CREATOR in the same order.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

internal class QrcPaymentDetailsImpl(
    override val transactionId: String?,
    override val coordinates: QrcCoordinates?
) : QrcPayment.Details, Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transactionId)
        coordinates?.run {
            parcel.writeInt(1)
            // Inside run, this call targets the coordinates object and not this details object, so
            // it appends the coordinates' own fields after the flag.
            writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QrcPaymentDetailsImpl?> = object : Parcelable.Creator<QrcPaymentDetailsImpl?> {
            override fun createFromParcel(parcel: Parcel): QrcPaymentDetailsImpl? {
                return QrcPaymentDetailsImpl(
                    transactionId = parcel.readString(),
                    coordinates = if (parcel.readInt() == 0) null else QrcCoordinates.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<QrcPaymentDetailsImpl?> = arrayOfNulls(size)
        }
    }
}
