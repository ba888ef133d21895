/*
 * Carries a list of action panel options through a Parcel by writing the option count first and
 * then each option's own fields in order. Reading back must follow the same count-then-options
 * sequence.
 */
package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

/**
 * Parcelable container class for a list of options.
 */
data class OttoActionPanelOptionList(
    val options: List<OttoActionPanelOption>
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(options.size)
        options.forEach {
            it.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<OttoActionPanelOptionList> {
        override fun createFromParcel(parcel: Parcel): OttoActionPanelOptionList {
            // A count of zero yields an empty list. The count must match the number of options
            // written, or later reads go out of step.
            val size = parcel.readInt()
            return OttoActionPanelOptionList(
                ArrayList<OttoActionPanelOption>(size).apply {
                    repeat(size) {
                        this.add(OttoActionPanelOption.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<OttoActionPanelOptionList?> = Array(size) { null }
    }
}
