package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Retrieval failures are a smaller set than refund failures. toString gives e.g.
 * "VenmoQrcRetrieveFailureReason#NetworkError".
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

    override fun toString(): String = "VenmoQrcRetrieveFailureReason#$toString"
}
