/*
 * Parcels a whole list of OttoSelectOption. It writes the count first and then each option in
 * order, and reads them back the same way through OttoSelectOption.CREATOR.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class OttoSelectOptionList(
    var selectOptions: List<OttoSelectOption>
) : Parcelable {
    /**
     * Reads the size prefix, then exactly that many options. A count of 0 gives an empty list.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt().let { size ->
            ArrayList<OttoSelectOption>(size).apply {
                for (i in 0 until size) {
                    this.add(OttoSelectOption.createFromParcel(parcel))
                }
            }
        }
    )

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The count must come before the options, because the reading constructor depends on it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(selectOptions.size)
        selectOptions.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<OttoSelectOptionList> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOptionList {
            return OttoSelectOptionList(parcel)
        }

        override fun newArray(size: Int): Array<OttoSelectOptionList?> {
            return arrayOfNulls(size)
        }
    }
}
