/*
 * Models the outcome of a card payment as one of three Parcelable results (completed with a
 * transaction payload, failed with a reason, or canceled with an optional transaction id), each
 * also carrying the reader connection type. Every subclass writes its own fields in writeToParcel
 * and reads them back in the same order in its CREATOR, so the two must change together. The
 * nullable connection type is always written second, after the subclass's main field.
 */
package com.torlatro.sdk.feature.cardreader.ui.payment

import android.os.Parcel
import android.os.Parcelable
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Base class for card payment result
 */
sealed class CardPaymentResult : Parcelable {

    /**
     * May be null; each subclass writes it with writeString, which accepts null, and reads it back
     * as null.
     */
    abstract val readerConnectionType: String?

    /**
     * Success [CardPaymentResult] that contains the transaction payload data of the completed payment.
     *
     * [payload] contains the properties of a completed payment which may be useful for the receiving side.
     */
    class Completed(
        override val payload: Transaction.ResultPayload,
        override val readerConnectionType: String?
    ) : CardPaymentResult(), TorlatroResult.Completed<Transaction.ResultPayload> {

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The payload must come before the string because createFromParcel reads the
            // parcelable first and the string second.
            dest.writeParcelable(payload, flags)
            dest.writeString(readerConnectionType)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Completed> {
            override fun createFromParcel(source: Parcel?): Completed? {
                // If the payload reads back as null, the let below yields null, so no Completed is
                // created and the connection type string is never read.
                val payload: Transaction.ResultPayload? = source?.readParcelable(Transaction::class.java.classLoader)
                return payload?.let {
                    Completed(payload, source?.readString())
                }
            }

            override fun newArray(size: Int): Array<Completed?> {
                return arrayOfNulls(size)
            }
        }
    }
    /**
     * Failure [CardPaymentResult].
     */
    class Failed(
        override val reason: CardFailureReason,
        override val readerConnectionType: String?
    ) : CardPaymentResult(), TorlatroResult.Failed {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(reason, flags)
            dest.writeString(readerConnectionType)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Failed> {
            override fun createFromParcel(source: Parcel?): Failed? {
                // As in Completed, a null reason makes this return null without reading the
                // connection type string.
                val reason: CardFailureReason? = source?.readParcelable(CardFailureReason::class.java.classLoader)
                return reason?.let {
                    Failed(it, source?.readString())
                }
            }

            override fun newArray(size: Int): Array<Failed?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * [CardPaymentResult] indicating that the payment was canceled.
     */
    class Canceled(
        val transactionId: String? = null,
        override val readerConnectionType: String?
    ) : CardPaymentResult(), TorlatroResult.Cancelled {

        /**
         * The connection type is left out, so two results differing only in connection type print
         * the same, for example "Canceled[null]".
         */
        override fun toString(): String = "Canceled[$transactionId]"

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The transaction id goes first; createFromParcel depends on this order.
            dest.writeString(transactionId)
            dest.writeString(readerConnectionType)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(source: Parcel?): Canceled {
                // Kotlin evaluates arguments left to right, so the first readString yields
                // transactionId and the second the connection type. A null source gives
                // Canceled(null, null) rather than null, unlike the other two creators.
                return Canceled(source?.readString(), source?.readString())
            }

            override fun newArray(size: Int): Array<Canceled?> {
                return arrayOfNulls(size)
            }
        }
    }

}
