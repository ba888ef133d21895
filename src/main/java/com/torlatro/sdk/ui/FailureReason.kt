package com.torlatro.sdk.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Why a feature's flow failed.
 */
interface FailureReason : Parcelable {

    /**
     * Names the reason for the SDK consumer; by default the reason's class name.
     */
    val id: String
        get() = javaClass.simpleName

    /**
     * The reason when nothing more is known.
     */
    @Parcelize
    object Unknown : FailureReason
}
