/*
 * Holds one selectable entry: a name, an optional description and icon, a mutable state and a UUID
 * that identifies the entry. It is Parcelable by hand, and the constructor that takes a Parcel
 * reads the fields back in the exact order writeToParcel writes them.
 */
package com.zalsavel.ui.components.select

import android.os.Parcel
import android.os.Parcelable

import com.zalsavel.ui.components.select.OttoSelectOptionState.DEFAULT

import java.util.UUID

/**
 * The state is a var inside a data class, so equals and hashCode change when the state changes. A
 * fresh random uuid also makes two options with the same name unequal.
 */
data class OttoSelectOption(
    val name: String,
    val description: String?,
    val iconResId: Int?,
    var state: OttoSelectOptionState? = DEFAULT,
    val uuid: UUID = UUID.randomUUID()
) : Parcelable {
    /**
     * Order: name, description, icon flag then icon, state flag then state name, uuid. A 0 flag
     * means null, and then no value follows it.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else OttoSelectOptionState.valueOf(parcel.readString()!!),
        parcel.readSerializable() as UUID
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(description)
        if (iconResId == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(iconResId)
        }
        if (state == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The state is stored by its enum name and restored with valueOf, so both sides must
            // share the same constants.
            parcel.writeString(state!!.name)
        }
        // Keeping the uuid across parcelling means the adapter's uuid comparison still matches
        // restored options.
        parcel.writeSerializable(uuid)
    }

    companion object CREATOR : Parcelable.Creator<OttoSelectOption> {
        override fun createFromParcel(parcel: Parcel): OttoSelectOption {
            return OttoSelectOption(parcel)
        }

        override fun newArray(size: Int): Array<OttoSelectOption?> {
            return arrayOfNulls(size)
        }
    }
}
