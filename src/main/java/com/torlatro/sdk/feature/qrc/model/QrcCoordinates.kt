package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A latitude and longitude pair, sent with activation and session requests and read back from
 * payment details.
 */
class QrcCoordinates(
    val latitude: Double,
    val longitude: Double
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QrcCoordinates> = object : Parcelable.Creator<QrcCoordinates> {
            override fun createFromParcel(parcel: Parcel): QrcCoordinates =
                QrcCoordinates(latitude = parcel.readDouble(), longitude = parcel.readDouble())

            override fun newArray(size: Int): Array<QrcCoordinates?> = arrayOfNulls(size)
        }
    }
}
