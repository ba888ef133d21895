/*
 * Enumerates reader colors with fixed integer codes. Those codes, not ordinals, are used for
 * serialize and for parcels, so the codes must stay unique. deserialize throws RuntimeException
 * for an unknown code such as 7.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelClassLoader")
enum class ReaderColor(private val color: Int) : Parcelable {
    Unknown(0),
    White(1),
    Black(2),
    Ocean(3);

    fun serialize() = color

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(color)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReaderColor> {
        @JvmStatic
        fun deserialize(color: Int) = values().find { it.color == color }
            ?: throw RuntimeException("Unknown ordinal $color")

        override fun createFromParcel(parcel: Parcel) = deserialize(parcel.readInt())

        override fun newArray(size: Int) = arrayOfNulls<ReaderColor>(size)
    }
}
