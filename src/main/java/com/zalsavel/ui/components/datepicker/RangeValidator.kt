/*
 * Limits a Material date picker to dates between minDate and maxDate, both inclusive. It is
 * Parcelable so the picker can save it; CREATOR rebuilds it from the two longs written by
 * writeToParcel.
 */
package com.zalsavel.ui.components.datepicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.material.datepicker.CalendarConstraints

class RangeValidator(private var minDate: Long = 0L, private var maxDate: Long = 0L) : CalendarConstraints.DateValidator {
    /**
     * Both bounds are inclusive. With the defaults 0 and 0 only date 0 passes, and if minDate
     * exceeds maxDate no date passes.
     */
    override fun isValid(date: Long): Boolean {
        return (date <= this.maxDate && this.minDate <= date)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        with(out) {
            writeLong(minDate)
            writeLong(maxDate)
        }
    }

    /**
     * Arguments are evaluated left to right, so minDate is read before maxDate, matching the order
     * in writeToParcel.
     */
    class Creator : Parcelable.Creator<RangeValidator> {
        override fun createFromParcel(parcel: Parcel) =
            RangeValidator(parcel.readLong(), parcel.readLong())

        override fun newArray(size: Int): Array<RangeValidator?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RangeValidator> = Creator()
    }
}
