/*
 * Lists the parcelable reasons retrieving a PayPal QRC payment can fail with, and maps the shared
 * RetrieveFailureReason onto them one to one. As with refunds, toString prefixes the short name
 * with the type name, and each mapping builds a new instance that equals no other.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.refund.RetrieveFailureReason
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why retrieving a PayPal QRC payment failed; toString gives e.g.
 * "PayPalQrcRetrieveFailureReason#NetworkError".
 */
sealed class PayPalQrcRetrieveFailureReason(
    private val toString: String
) : FailureReason, Parcelable {

    override val id: String
        get() = super.id

    @Parcelize
    class NotAuthenticated : PayPalQrcRetrieveFailureReason("NotAuthenticated")
    @Parcelize
    class NotAuthorized : PayPalQrcRetrieveFailureReason("NotAuthorized")
    @Parcelize
    class NotFound : PayPalQrcRetrieveFailureReason("NotFound")
    @Parcelize
    class TechnicalError : PayPalQrcRetrieveFailureReason("TechnicalError")
    @Parcelize
    class NetworkError : PayPalQrcRetrieveFailureReason("NetworkError")

    override fun toString(): String = "PayPalQrcRetrieveFailureReason#$toString"
}

/**
 * Internal, unlike the refund mapping; with no else branch, every RetrieveFailureReason subtype
 * needs a case here.
 */
internal fun RetrieveFailureReason.toPayPalQrcRetrieveFailureReason(): PayPalQrcRetrieveFailureReason =
    when (this) {
        is RetrieveFailureReason.NetworkError -> PayPalQrcRetrieveFailureReason.NetworkError()
        is RetrieveFailureReason.NotAuthenticated -> PayPalQrcRetrieveFailureReason.NotAuthenticated()
        is RetrieveFailureReason.NotAuthorized -> PayPalQrcRetrieveFailureReason.NotAuthorized()
        is RetrieveFailureReason.NotFound -> PayPalQrcRetrieveFailureReason.NotFound()
        is RetrieveFailureReason.TechnicalError -> PayPalQrcRetrieveFailureReason.TechnicalError()
    }
