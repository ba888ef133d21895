package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.cardreader.readers.core.extensions.Build

/**
 * Helper class used to configure tipping functionality on readers
 */
data class InternalTippingConfiguration(
    val torlatroReaderTippingStyle: InternalTorlatroReaderTippingStyle =
        InternalTorlatroReaderTippingStyle.None,
    val payPalReaderTippingStyle: PayPalReaderTippingStyle =
        PayPalReaderTippingStyle.None,
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them: the Torlatro style by name, then the
     * PayPal style. An unknown name makes valueOf throw.
     */
    constructor(parcel: Parcel) : this(
        InternalTorlatroReaderTippingStyle.valueOf(parcel.readString()!!),
        parcel.readParcelable(InternalTippingConfiguration::class.java.classLoader)!!,
    )

    /**
     * True on a Torlatro terminal even when both styles are None.
     */
    fun isTippingEnabled(): Boolean =
        torlatroReaderTippingStyle != InternalTorlatroReaderTippingStyle.None ||
            payPalReaderTippingStyle != PayPalReaderTippingStyle.None ||
            Build.isTorlatroTerminal()

    override fun describeContents(): Int = 0

    override fun writeToParcel(
        parcel: Parcel,
        flags: Int,
    ) {
        // Stored by name, so renaming a constant breaks reading parcels written before the rename.
        parcel.writeString(torlatroReaderTippingStyle.name)
        parcel.writeParcelable(payPalReaderTippingStyle, flags)
    }

    companion object CREATOR : Parcelable.Creator<InternalTippingConfiguration> {
        override fun createFromParcel(parcel: Parcel): InternalTippingConfiguration =
            InternalTippingConfiguration(parcel)

        override fun newArray(size: Int): Array<InternalTippingConfiguration?> = arrayOfNulls(size)
    }
}
