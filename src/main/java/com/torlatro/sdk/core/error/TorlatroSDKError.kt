/*
 * Wraps a TorlatroSDKFailureReason as a parcelable failed TorlatroResult. writeToParcel stores
 * only the reason, and Creator.createFromParcel reads it back with this class's class loader to
 * rebuild the error.
 */
package com.torlatro.sdk.core.error

import android.os.Parcel
import android.os.Parcelable

import com.torlatro.sdk.ui.TorlatroResult

/**
 * Generic Failure result that contains the [reason] of type [TorlatroSDKFailureReason]
 */
class TorlatroSDKError(override val reason: TorlatroSDKFailureReason) : Parcelable, TorlatroResult.Failed {
    override fun describeContents(): Int = 0

    override fun toString(): String = "TorlatroSDKError[$reason]"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(reason, flags)
    }

    class Creator : Parcelable.Creator<TorlatroSDKError> {
        override fun createFromParcel(parcel: Parcel): TorlatroSDKError {
            // The !! throws if the parcel yields a null reason, so a non-null reason must have
            // been written.
            return TorlatroSDKError(parcel.readParcelable(TorlatroSDKError::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<TorlatroSDKError?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TorlatroSDKError> = Creator()
    }
}
