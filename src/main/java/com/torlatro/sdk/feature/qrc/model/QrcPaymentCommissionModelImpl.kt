/*
 * Holds a commission model's optional fixed amount and percentage and moves them through a Parcel.
 * Each nullable field is written as an int flag, 1 when present and 0 when absent, followed by the
 * value only when present. The CREATOR reads flags and values back in that same order, so any
 * change to one side must be matched on the other.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

internal class QrcPaymentCommissionModelImpl(
    override val fixed: Long?,
    override val percentage: Double?
) : QrcPayment.Commission.Model, Parcelable {

    override fun describeContents(): Int = 0

    /**
     * For fixed = 150 and percentage = null, the parcel receives 1, 150L, then 0, and no double.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        fixed?.run {
            parcel.writeInt(1)
            parcel.writeLong(this)
        } ?: parcel.writeInt(0)
        percentage?.run {
            parcel.writeInt(1)
            parcel.writeDouble(this)
        } ?: parcel.writeInt(0)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<QrcPaymentCommissionModelImpl?> {

            override fun createFromParcel(parcel: Parcel): QrcPaymentCommissionModelImpl? = QrcPaymentCommissionModelImpl(
                fixed = if (parcel.readInt() == 0) null else parcel.readLong(),
                percentage = if (parcel.readInt() == 0) null else parcel.readDouble()
            )

            override fun newArray(size: Int): Array<QrcPaymentCommissionModelImpl?> = arrayOfNulls(size)
        }
    }
}
