/*
 * Holds an OAuth token pair with its expiry and scopes, and makes it Parcelable by writing the
 * four fields in a fixed order and reading them back through the Parcel constructor.
 */
package com.zalsavel.android.auth.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class OAuthTokens(
        val accessToken: String? = null,
        val refreshToken: String? = null,
        val expirationDate: Date = Date(System.currentTimeMillis() - 1000),
        val scopes: List<String> = listOf()
) : Parcelable {

    /**
     * Fields must be read in the order writeToParcel writes them, or they mismatch. A missing
     * expiry becomes the current time, unlike the default, which lies one second before
     * construction.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            Date::class.java.cast(parcel.readSerializable()) ?: Date(),
            parcel.createStringArrayList() ?: listOf()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessToken)
        parcel.writeString(refreshToken)
        parcel.writeSerializable(expirationDate)
        parcel.writeStringList(scopes)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<OAuthTokens> {
        override fun createFromParcel(parcel: Parcel): OAuthTokens {
            return OAuthTokens(parcel)
        }

        override fun newArray(size: Int): Array<OAuthTokens?> {
            return arrayOfNulls(size)
        }
    }
}
