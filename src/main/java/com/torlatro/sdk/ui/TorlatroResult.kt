package com.torlatro.sdk.ui

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

/**
 * Sealed interface for possible [TorlatroSDK] results
 * @property Cancelled when the features are cancelled
 * @property Completed when the features are successfully completed
 * @property Failed when the features fail to execute, contains the reason
 */
sealed interface TorlatroResult : Parcelable {
    /**
     * The Torlatro feature was cancelled.
     */
    interface Cancelled : TorlatroResult {
        /**
         * The companion is the single Cancelled instance, so Cancelled can be passed as a value.
         */
        companion object : Cancelled {
            override fun describeContents(): Int = 0
            override fun writeToParcel(parcel: Parcel, flags: Int) {
                // Writes one placeholder int; createFromParcel reads it back so the parcel
                // position stays aligned.
                parcel.writeInt(1)
            }

            @JvmField
            val CREATOR: Parcelable.Creator<Cancelled.Companion> = Creator()

            class Creator : Parcelable.Creator<Cancelled.Companion> {
                override fun createFromParcel(parcel: Parcel): Cancelled.Companion {
                    parcel.readInt()
                    // Always returns the same instance, so identity checks still hold after
                    // unparcelling.
                    return Cancelled.Companion
                }

                override fun newArray(size: Int): Array<Cancelled.Companion?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * The Torlatro feature completed successfully
     */
    interface Completed<T: Parcelable> : TorlatroResult {
        /**
         * [Parcelable] payload used to pass the protocol-specific information
         */
        val payload: T
    }

    /**
     * The feature failed to execute
     */
    interface Failed : TorlatroResult {
        /**
         * [FailureReason] used to pass the reason of failure to the SDK consumer
         */
        val reason: FailureReason
    }
}

/**
 * The result the SDK's activity delivered in [intent]; Cancelled when it holds none.
 */
fun torlatroResult(intent: Intent): TorlatroResult =
    intent.getParcelableExtra(TorlatroIntent.TORLATRO_RESULT) ?: TorlatroResult.Cancelled
