/*
 * Lists the reasons a QR refund can fail as a sealed set of singleton objects that can pass
 * through Parcels. Each object writes one int. Its Creator reads and discards that int and returns
 * the same singleton, so == checks and when branches still match after unparceling. The write and
 * the read must stay paired, because an extra or missing int would shift every value read after it
 * from the same parcel. A new reason needs its own object with CREATOR, describeContents,
 * writeToParcel and Creator in the same pattern, and any exhaustive when over this sealed class
 * must then handle it.
 */
package com.torlatro.sdk.feature.qrc.refund

import android.os.Parcel
import android.os.Parcelable

// Every reason is a singleton; its parcel form is a single marker int.
sealed class RefundFailureReason : Parcelable {

    object NotAuthenticated : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<NotAuthenticated> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Every reason writes the same value, 1. No reader uses the value, so the reason is
            // told apart only by which Creator reads it.
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<NotAuthenticated> {

            override fun createFromParcel(source: Parcel): NotAuthenticated {
                // The int is read only to move the parcel position past what writeToParcel wrote.
                // Its value is ignored.
                source.readInt()
                // Returning the object itself instead of a new instance keeps one instance per
                // reason after a parcel round trip.
                return NotAuthenticated
            }

            /**
             * Returns an array of the requested size filled with nulls, which Parcel uses when
             * reading typed arrays of this reason.
             */
            override fun newArray(size: Int): Array<NotAuthenticated?> = arrayOfNulls(size)

        }
    }

    object NotAuthorized : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<NotAuthorized> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // As in NotAuthenticated, exactly one int goes out here and exactly one int is
            // consumed in NotAuthorized.Creator.
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<NotAuthorized> {

            override fun createFromParcel(source: Parcel): NotAuthorized {
                source.readInt()
                return NotAuthorized
            }

            override fun newArray(size: Int): Array<NotAuthorized?> = arrayOfNulls(size)

        }
    }

    object AlreadyRefunded : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<AlreadyRefunded> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<AlreadyRefunded> {

            override fun createFromParcel(source: Parcel): AlreadyRefunded {
                source.readInt()
                return AlreadyRefunded
            }

            override fun newArray(size: Int): Array<AlreadyRefunded?> = arrayOfNulls(size)

        }
    }

    object NotFound : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<NotFound> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<NotFound> {

            override fun createFromParcel(source: Parcel): NotFound {
                source.readInt()
                return NotFound
            }

            override fun newArray(size: Int): Array<NotFound?> = arrayOfNulls(size)

        }
    }

    object AmountTooHigh : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<AmountTooHigh> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<AmountTooHigh> {

            override fun createFromParcel(source: Parcel): AmountTooHigh {
                source.readInt()
                return AmountTooHigh
            }

            override fun newArray(size: Int): Array<AmountTooHigh?> = arrayOfNulls(size)

        }
    }

    /**
     * Like every reason in this class, this object has no fields, so only its type survives
     * parceling and it carries no further detail.
     */
    object PartialRefundNotSupported : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<PartialRefundNotSupported> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<PartialRefundNotSupported> {

            override fun createFromParcel(source: Parcel): PartialRefundNotSupported {
                source.readInt()
                return PartialRefundNotSupported
            }

            override fun newArray(size: Int): Array<PartialRefundNotSupported?> = arrayOfNulls(size)

        }
    }

    object InsufficientFunds : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<InsufficientFunds> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<InsufficientFunds> {

            override fun createFromParcel(source: Parcel): InsufficientFunds {
                source.readInt()
                return InsufficientFunds
            }

            override fun newArray(size: Int): Array<InsufficientFunds?> = arrayOfNulls(size)

        }
    }

    object RefundExpired : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<RefundExpired> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<RefundExpired> {

            override fun createFromParcel(source: Parcel): RefundExpired {
                source.readInt()
                return RefundExpired
            }

            override fun newArray(size: Int): Array<RefundExpired?> = arrayOfNulls(size)

        }
    }

    object TechnicalError : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<TechnicalError> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<TechnicalError> {

            override fun createFromParcel(source: Parcel): TechnicalError {
                source.readInt()
                return TechnicalError
            }

            override fun newArray(size: Int): Array<TechnicalError?> = arrayOfNulls(size)

        }
    }

    object NetworkError : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<NetworkError> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<NetworkError> {

            override fun createFromParcel(source: Parcel): NetworkError {
                source.readInt()
                return NetworkError
            }

            override fun newArray(size: Int): Array<NetworkError?> = arrayOfNulls(size)

        }
    }

    /**
     * This Failed is a reason object. It shares its simple name with PayPalQrcRefundResult.Failed,
     * which is the result that wraps a reason.
     */
    object Failed : RefundFailureReason() {

        @JvmField
        val CREATOR: Parcelable.Creator<Failed> = Creator()

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(1)
        }

        class Creator : Parcelable.Creator<Failed> {

            override fun createFromParcel(source: Parcel): Failed {
                source.readInt()
                // Returns the shared instance, so a round-tripped value compares equal, by == and
                // ===, to RefundFailureReason.Failed.
                return Failed
            }

            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)

        }
    }

}
