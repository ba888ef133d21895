/*
 * Failure reasons for a card payment, each of them Parcelable. The private constructor limits the
 * set to the nested subclasses. Five subclasses carry no data: writeToParcel writes nothing and
 * each CREATOR builds a new instance without reading. Since none overrides equals, a received
 * instance is a different object, so compare with `is` rather than `==`. TechnicalError alone
 * writes fields, and its CREATOR must read them back in the same order.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason

sealed class CardFailureReason private constructor() : FailureReason {

    /**
     * Exposes the default getter inherited from FailureReason unchanged, so every subclass reports
     * the id that interface computes.
     */
    override val id: String get() = super.id

    class IllegalArguments : CardFailureReason() {

        companion object CREATOR : Parcelable.Creator<IllegalArguments> {
            override fun createFromParcel(source: Parcel?): IllegalArguments? {
                return IllegalArguments()
            }

            override fun newArray(size: Int): Array<IllegalArguments?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Writes nothing, to match the CREATOR above, which reads nothing. Any field added here
         * needs a matching read in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    class NotAuthorized : CardFailureReason() {

        companion object CREATOR : Parcelable.Creator<NotAuthorized> {
            override fun createFromParcel(source: Parcel?): NotAuthorized? {
                return NotAuthorized()
            }

            override fun newArray(size: Int): Array<NotAuthorized?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    class AboveMaximum : CardFailureReason() {
        companion object CREATOR : Parcelable.Creator<AboveMaximum> {
            override fun createFromParcel(source: Parcel?): AboveMaximum? {
                return AboveMaximum()
            }

            override fun newArray(size: Int): Array<AboveMaximum?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    class BelowMinimum : CardFailureReason() {
        companion object CREATOR : Parcelable.Creator<BelowMinimum> {
            override fun createFromParcel(source: Parcel?): BelowMinimum? {
                return BelowMinimum()
            }

            override fun newArray(size: Int): Array<BelowMinimum?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    class NetworkError : CardFailureReason() {
        companion object CREATOR : Parcelable.Creator<NetworkError> {
            override fun createFromParcel(source: Parcel?): NetworkError? {
                return NetworkError()
            }

            override fun newArray(size: Int): Array<NetworkError?> {
                return arrayOfNulls(size)
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
        }
    }

    /**
     * The only subclass with a payload: a required description and an optional transaction id,
     * both written to the parcel.
     */
    class TechnicalError(private val description: String, val transactionId: String? = null) : CardFailureReason() {
        companion object CREATOR : Parcelable.Creator<TechnicalError> {
            override fun createFromParcel(source: Parcel?): TechnicalError? {
                // If the source is null, or the first string read from it is null, no instance is
                // built and null is returned.
                val sourceDescription = source?.readString() ?: return null
                // The second string is the transaction id. It may be null, because writeToParcel
                // writes a null transactionId as it is.
                return TechnicalError(sourceDescription, source.readString())
            }

            override fun newArray(size: Int): Array<TechnicalError?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A missing id prints as null, e.g. TechnicalError[null, description=Timeout].
         */
        override fun toString(): String {
            return "TechnicalError[$transactionId, description=$description]"
        }

        /**
         * Order matters: the description goes first and the transaction id second, exactly as
         * createFromParcel reads them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(description)
            dest.writeString(transactionId)
        }

        /**
         * 0 means no file descriptors are among the written contents.
         */
        override fun describeContents(): Int {
            return 0
        }
    }
}
