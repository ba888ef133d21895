/*
 * Enumerates supported reader models with fixed integer codes, used for serialize and parcels
 * instead of ordinals. Codes 3 and 4 are barred. Each model maps to string identifiers, and only
 * DatecsV1 has two.
 */
package com.torlatro.sdk.feature.cardreader.readers.core

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

@SuppressLint("ParcelClassLoader")
enum class ReaderModel(private val model: Int) : Parcelable {
    DatecsV1(1),
    DatecsV2(2),
    DatecsV3(6),
    DatecsTouchV1(5);

    /**
     * Runs for every constant when the enum loads; giving any constant code 3 or 4 makes class
     * loading fail with AssertionError.
     */
    init {
        if (model == 3 || model == 4) {
            // this values were used for Miura, should NOT use anymore
            throw AssertionError("these values were used for Miura, should NOT use anymore")
        }
    }

    /**
     * DatecsV1 matches both its contactless and no_ctls identifiers; every other model matches
     * exactly one.
     */
    fun hasIdentifier(identifier: String): Boolean = when (this) {
        DatecsV1 -> "com.zalsavel.reader.datecs.1" == identifier || "com.zalsavel.reader.datecs.1.no_ctls" == identifier
        DatecsV2 -> "com.zalsavel.reader.datecs.2" == identifier
        DatecsV3 -> "com.zalsavel.reader.datecs.3" == identifier
        DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1" == identifier
    }

    /**
     * Only DatecsV1 depends on capabilities: without contactless it gets the no_ctls identifier.
     */
    fun identifier(
        capabilities: ReaderCapabilities,
    ) = when (this) {
        DatecsV3 -> "com.zalsavel.reader.datecs.3"
        DatecsV2 -> "com.zalsavel.reader.datecs.2"
        DatecsV1 -> if (capabilities.hasContactless) "com.zalsavel.reader.datecs.1" else "com.zalsavel.reader.datecs.1.no_ctls"
        DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
    }

    /**
     * Unlike identifier, DatecsV1 always gets its contactless identifier here.
     */
    fun identifierInDirectPair() = when (this) {
        DatecsV3 -> "com.zalsavel.reader.datecs.3"
        DatecsV2 -> "com.zalsavel.reader.datecs.2"
        DatecsV1 -> "com.zalsavel.reader.datecs.1"
        DatecsTouchV1 -> "com.zalsavel.reader.datecs.touch.1"
    }

    /**
     * Returns the fixed code, not the ordinal; DatecsV3 gives 6.
     */
    fun serialize() = model

    override fun toString(): String =
        when (this) {
            DatecsV3 -> "DatecsV3"
            DatecsV2 -> "DatecsV2"
            DatecsV1 -> "DatecsV1"
            DatecsTouchV1 -> "DatecsTouchV1"
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(model)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ReaderModel> {
        /**
         * Returns null for an unknown code such as 3.
         */
        @JvmStatic
        fun deserialize(ordinal: Int) = values().find { it.model == ordinal }

        /**
         * Unlike deserialize, an unknown parceled code raises IllegalStateException rather than
         * returning null.
         */
        override fun createFromParcel(parcel: Parcel) = deserialize(parcel.readInt()) ?: throw IllegalStateException("Should never happen")

        override fun newArray(size: Int) = arrayOfNulls<ReaderModel>(size)
    }
}
