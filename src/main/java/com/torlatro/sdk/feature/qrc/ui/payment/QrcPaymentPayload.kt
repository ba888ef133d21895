/*
 * Carries a QR payment's type, amount and identifiers across a Parcel. Parcel reads are
 * positional, so createFromParcel must read fields in exactly the order writeToParcel writes them;
 * reordering one side corrupts every later field.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.qrc.model.QrcPaymentType

public class QrcPaymentPayload(
    public val type: QrcPaymentType,
    public val amount: Long,
    public val reference: String?,
    public val transactionId: String?,
    public val referenceNumber: String?
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(type, flags)
        parcel.writeLong(amount)
        parcel.writeString(reference)
        parcel.writeString(transactionId)
        parcel.writeString(referenceNumber)
    }

    public companion object CREATOR : Parcelable.Creator<QrcPaymentPayload> {
        override fun createFromParcel(parcel: Parcel): QrcPaymentPayload {
            // The type must be present, so a parcel whose type reads back null fails with a
            // NullPointerException; the three strings may be null.
            return QrcPaymentPayload(
                parcel.readParcelable<QrcPaymentType>(QrcPaymentPayload::class.java.classLoader)!!,
                parcel.readLong(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString())
        }

        override fun newArray(size: Int): Array<QrcPaymentPayload?> {
            return arrayOfNulls(size)
        }
    }
}
