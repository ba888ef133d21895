/*
 * Carries the pairing details parsed from a reader app link through a Parcel, for example inside
 * an Intent. writeToParcel and Creator.createFromParcel must handle the five fields in the same
 * order, because a Parcel is read back in sequence.
 */
package com.torlatro.sdk.feature.cardreader.ui.applink

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairType

data class AppLinkReaderPairData(
    val code: String,
    val color: Int,
    val model: ReaderModel,
    val bluetoothAddress: String?,
    val directPairType: DirectPairType
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The enum is stored by its name, so createFromParcel rebuilds it with valueOf.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
        writeString(code)
        writeInt(color)
        writeParcelable(model, flags)
        writeString(bluetoothAddress)
        writeString(directPairType.name)
    }

    class Creator : Parcelable.Creator<AppLinkReaderPairData> {
        /**
         * The non-null assertions throw if code, model or pair type comes back null; only
         * bluetoothAddress may be null.
         */
        override fun createFromParcel(parcel: Parcel): AppLinkReaderPairData {
            return AppLinkReaderPairData(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readParcelable<ReaderModel>(AppLinkReaderPairData::class.java.classLoader)!!,
                parcel.readString(),
                DirectPairType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<AppLinkReaderPairData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AppLinkReaderPairData> = Creator()
    }
}
