/*
 * Defines the causes a card payment can fail with, as Parcelable types so they can be put into a
 * Parcel and rebuilt from it. Five causes carry no data: each writes nothing and its CREATOR
 * builds a fresh instance on read. TechnicalError alone carries data, a description and an
 * optional transaction id, which are written and read back as two strings in the same order.
 */
package com.zalsavel.payments.android.ui.payment

import android.os.Parcel
import android.os.Parcelable

/**
 * Sealed, so a when over its subclasses can be exhaustive without an else branch.
 */
sealed class FailureReason : Parcelable {

    /**
     * The stateless subclasses do not override equals, so two instances read from separate parcels
     * are different objects; compare the kind with is, not ==. A companion named CREATOR is
     * exposed as the static CREATOR field that Parcelable reading looks up.
     */
    class IllegalArguments : FailureReason() {
        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(parcel: Parcel?): IllegalArguments {
                return IllegalArguments()
            }

            override fun newArray(size: Int): Array<IllegalArguments?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Zero means no file descriptors are written, which holds because nothing is written at
         * all.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) = Unit
    }

    class NotAuthorized : FailureReason() {
        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(parcel: Parcel?): NotAuthorized {
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) = Unit
    }

    class AboveMaximum : FailureReason() {
        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(parcel: Parcel?): AboveMaximum {
                return AboveMaximum()
            }

            override fun newArray(size: Int): Array<AboveMaximum?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) = Unit
    }

    class BelowMinimum : FailureReason() {
        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(parcel: Parcel?): BelowMinimum {
                return BelowMinimum()
            }

            override fun newArray(size: Int): Array<BelowMinimum?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) = Unit
    }

    class NetworkError : FailureReason() {
        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(parcel: Parcel?): NetworkError {
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel?, flags: Int) = Unit
    }

    class TechnicalError(
        private val description: String,
        val transactionId: String? = null
    ) : FailureReason() {

        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            /**
             * Returns null when the parcel is null or its first string is null, rather than
             * building a TechnicalError with no description.
             */
            override fun createFromParcel(parcel: Parcel?): TechnicalError? =
                parcel?.readString()?.let {
                    // This second read returns null when a null transaction id was written, so an
                    // absent id survives the round trip.
                    TechnicalError(it, parcel.readString())
                }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * description is private, so this and the parcel are its only outlets;
         * TechnicalError("BackendError", "t1") prints "TechnicalError[t1,
         * description=BackendError]".
         */
        override fun toString(): String = "TechnicalError[$transactionId, description=$description]"

        override fun writeToParcel(dest: Parcel?, flags: Int) {
            // The order must match createFromParcel, description first and then transactionId, or
            // the two values swap on read; a null dest writes nothing.
            dest?.writeString(description)
            dest?.writeString(transactionId)
        }

        override fun describeContents(): Int {
            return 0
        }
    }
}
