/*
 * Holds the reasons a Venmo QR-code retrieve can fail with and the internal mapping that builds
 * them from the shared retrieve reasons; each subclass is parcelable and carries only a toString
 * label.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Same shape as the refund reasons, with five cases and no Cancelled, AlreadyRefunded or
 * amount-related outcomes.
 */
sealed class VenmoQrcRetrieveFailureReason(
    private val toString: String
) : FailureReason, Parcelable {

    override val id: String
        get() = super.id

    @Parcelize
    class NotAuthenticated : VenmoQrcRetrieveFailureReason("NotAuthenticated")
    @Parcelize
    class NotAuthorized : VenmoQrcRetrieveFailureReason("NotAuthorized")
    @Parcelize
    class NotFound : VenmoQrcRetrieveFailureReason("NotFound")
    @Parcelize
    class TechnicalError : VenmoQrcRetrieveFailureReason("TechnicalError")
    @Parcelize
    class NetworkError : VenmoQrcRetrieveFailureReason("NetworkError")

    /**
     * A NetworkError prints as VenmoQrcRetrieveFailureReason#NetworkError.
     */
    override fun toString(): String = "VenmoQrcRetrieveFailureReason#$toString"
}

/**
 * Exhaustive without else, so each shared reason maps one-to-one and a fresh instance is made per
 * call.
 */
internal fun RetrieveFailureReason.toVenmoQrcRetrieveFailureReason(): VenmoQrcRetrieveFailureReason =
    when (this) {
        is RetrieveFailureReason.NetworkError -> VenmoQrcRetrieveFailureReason.NetworkError()
        is RetrieveFailureReason.NotAuthenticated -> VenmoQrcRetrieveFailureReason.NotAuthenticated()
        is RetrieveFailureReason.NotAuthorized -> VenmoQrcRetrieveFailureReason.NotAuthorized()
        is RetrieveFailureReason.NotFound -> VenmoQrcRetrieveFailureReason.NotFound()
        is RetrieveFailureReason.TechnicalError -> VenmoQrcRetrieveFailureReason.TechnicalError()
    }
