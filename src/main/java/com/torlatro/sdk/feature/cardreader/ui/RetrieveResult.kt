/*
 * Reports how retrieving a past transaction ended, as a Parcelable result: canceled with no data,
 * failed with a reason, or completed with a card payment payload. Each subclass writes its one
 * field, or nothing at all, to the parcel. Its CREATOR reads that field back using the field
 * type's class loader.
 */
package com.torlatro.sdk.feature.cardreader.ui

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Result of operation that retrieves past transaction.
 */
sealed class RetrieveResult : Parcelable {

    /**
     * Retrieving was canceled.
     */
    class Canceled : RetrieveResult(), TorlatroResult.Cancelled {
        /**
         * Canceled carries no data, so nothing is written and createFromParcel builds a fresh
         * instance without reading.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = Unit
        override fun describeContents(): Int = 0
        companion object CREATOR : Parcelable.Creator<Canceled> {
            override fun createFromParcel(parcel: Parcel) = Canceled()
            override fun newArray(size: Int): Array<Canceled?> = arrayOfNulls(size)
        }
    }

    /**
     * Retrieving of transaction was failed.
     *
     * @property reason why retrieving has failed.
     */
    class Failed(override val reason: RetrieveCardPaymentFailureReason) : RetrieveResult(), TorlatroResult.Failed {
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(reason, flags)
        override fun describeContents(): Int = 0
        companion object CREATOR : Parcelable.Creator<Failed> {
            /**
             * Yields null instead of a Failed when the parcel is null or holds no reason. The
             * reason is read with its own class's loader because it is a custom Parcelable.
             */
            override fun createFromParcel(parcel: Parcel?) = parcel?.readParcelable<RetrieveCardPaymentFailureReason>(
                RetrieveCardPaymentFailureReason::class.java.classLoader
            )?.let(::Failed)
            override fun newArray(size: Int): Array<Failed?> = arrayOfNulls(size)
        }
    }

    /**
     * Retrieving transaction was completed.
     *
     * @property payload of transaction.
     */
    class Completed(override val payload: CardPaymentPayload) : RetrieveResult(),
        TorlatroResult.Completed<CardPaymentPayload> {
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(payload, flags)
        override fun describeContents(): Int = 0
        companion object CREATOR : Parcelable.Creator<Completed> {
            /**
             * As with Failed, a null parcel or a missing payload yields null rather than a
             * Completed.
             */
            override fun createFromParcel(parcel: Parcel?) = parcel?.readParcelable<CardPaymentPayload>(
                CardPaymentPayload::class.java.classLoader
            )?.let(::Completed)
            override fun newArray(size: Int): Array<Completed?> = arrayOfNulls(size)
        }
    }
}
