package com.zalsavel.ui.components.actionpanel

import android.os.Parcel
import android.os.Parcelable

/**
 * View data for an action panel option.
 *
 * @param optionLabel text to be displayed when option is listed
 * @param optionIconResId icon to be set to the trailing icon slot
 * @param optionContentDescription content description for clicking the item with Talkback
 * @param optionIsDestructive whether the option is shown in error colours
 *
 */
data class OttoActionPanelOption(
    val optionLabel: String,
    val optionIconResId: Int? = null,
    val optionContentDescription: String,
    val optionIsDestructive: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(optionLabel)
        // A present icon is written as a 1 marker followed by the value; an absent one as a single 0
        writeInt(optionIconResId.let {
            if (it != null) {
                writeInt(1)
                it
            } else {
                0
            }
        })
        writeString(optionContentDescription)
        // Stored as an int, and any non-zero value reads back as true.
        writeInt(if (optionIsDestructive) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OttoActionPanelOption> =
            object : Parcelable.Creator<OttoActionPanelOption> {
                // Fields are read in exactly the order writeToParcel writes them, so changing
                // either side alone shifts every later read.
                override fun createFromParcel(source: Parcel): OttoActionPanelOption =
                    OttoActionPanelOption(
                        source.readString()!!, // Label
                        source.readInt().let {
                            // A 0 marker means no icon and no value follows. A 1 marker is
                            // followed by the resource id, so an id of 0 still reads back as 0.
                            if (it == 0) null
                            else source.readInt()
                        },
                        source.readString()!!, // ContentDescription
                        source.readInt() != 0 // IsDestructive
                    )

                override fun newArray(size: Int): Array<OttoActionPanelOption?> =
                    arrayOfNulls(size)
            }
    }
}
