package com.torlatro.sdk.core.error

import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Reasons the SDK itself ends a flow, before or around any feature.
 */
sealed class TorlatroSDKFailureReason : FailureReason {

    /** The SDK was not configured when the flow started. */
    @Parcelize
    object NotInitialized : TorlatroSDKFailureReason()

    /** The action names no configured feature, or the feature rejects it. */
    @Parcelize
    object InvalidAction : TorlatroSDKFailureReason()

    /** The host activity was recreated by the system without its flow (e.g. after process death). */
    @Parcelize
    object ActivityRecreated : TorlatroSDKFailureReason()
}
