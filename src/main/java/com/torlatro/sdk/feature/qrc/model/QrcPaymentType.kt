/*
 * Models the three supported payment types as singleton objects that can travel in a Parcel. Each
 * writes a single int placeholder, and its CREATOR consumes that int and returns the same
 * singleton. As a result, identity checks such as when branches still match after unparcelling.
 * toString gives the name passed to the constructor.
 */
package com.torlatro.sdk.feature.qrc.model

import android.os.Parcel
import android.os.Parcelable

sealed class QrcPaymentType(private val toString: String) : Parcelable {

    object Venmo : QrcPaymentType("Venmo") {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Venmo?> {

            // Reading the int keeps the parcel position aligned with the 1 that writeToParcel
            // wrote, so later fields in the same parcel read correctly.
            override fun createFromParcel(parcel: Parcel): Venmo = Venmo.also { parcel.readInt() }

            override fun newArray(size: Int): Array<Venmo?> = arrayOfNulls(size)
        }
    }

    object PayPal : QrcPaymentType("PayPal") {

        @JvmField
        val CREATOR = object : Parcelable.Creator<PayPal?> {

            override fun createFromParcel(parcel: Parcel): PayPal = PayPal.also { parcel.readInt() }

            override fun newArray(size: Int): Array<PayPal?> = arrayOfNulls(size)
        }
    }

    object Klarna : QrcPaymentType("Klarna") {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Klarna?> {

            override fun createFromParcel(parcel: Parcel): Klarna = Klarna.also { parcel.readInt() }

            override fun newArray(size: Int): Array<Klarna?> = arrayOfNulls(size)
        }
    }

    override fun toString() = toString

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }
}
