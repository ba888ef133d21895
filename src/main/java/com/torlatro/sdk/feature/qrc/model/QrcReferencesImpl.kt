/*
 * Exposes a string map as QrcReferences by delegating every Map call to the wrapped data. It
 * parcels as an entry count followed by alternating key and value strings. The CREATOR rebuilds
 * these into a LinkedHashMap presized to that count, so entry order survives the round trip, and
 * an empty map parcels as just 0.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

internal class QrcReferencesImpl(private val data: Map<String, String> = emptyMap()) : QrcReferences(), Map<String, String> by data {

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(data.size)
        data.forEach { (key, value) ->
            parcel.writeString(key)
            parcel.writeString(value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<QrcReferencesImpl?> {

            override fun createFromParcel(parcel: Parcel): QrcReferencesImpl? {
                val size = parcel.readInt()
                val result = LinkedHashMap<String, String>(size)
                for (i in 0 until size) {
                    // The key is read before the value because Kotlin evaluates the index before
                    // the assigned value, which matches the write order.
                    result[parcel.readString()] = parcel.readString()
                }
                return QrcReferencesImpl(result)
            }

            override fun newArray(size: Int): Array<QrcReferencesImpl?> = arrayOfNulls(size)
        }
    }
}
