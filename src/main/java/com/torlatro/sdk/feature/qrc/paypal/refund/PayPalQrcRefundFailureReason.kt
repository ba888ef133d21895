/*
 * Lists the parcelable reasons a PayPal QRC refund can fail with, and maps the shared
 * RefundFailureReason onto them one to one. Each subclass hands its short name to the base, and
 * toString prefixes that name with the type name. The subclasses are plain classes without equals,
 * so each mapping result is a fresh instance and two NotFound() values are not equal; match them
 * with is.
 */
package com.torlatro.sdk.feature.qrc.paypal.refund

import android.os.Parcelable
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a PayPal QRC refund failed; toString gives e.g. "PayPalQrcRefundFailureReason#NotFound".
 */
sealed class PayPalQrcRefundFailureReason(
    private val toString: String
) : FailureReason, Parcelable {

    /**
     * Overridden only to call the FailureReason default, so the id is whatever that default
     * derives.
     */
    override val id: String
        get() = super.id

    /**
     * Parcelize writes no fields for these subclasses, since they have no constructor properties;
     * restoring one just builds a new instance of the type.
     */
    @Parcelize
    class NotAuthenticated : PayPalQrcRefundFailureReason("NotAuthenticated")
    @Parcelize
    class NotAuthorized : PayPalQrcRefundFailureReason("NotAuthorized")
    @Parcelize
    class AlreadyRefunded : PayPalQrcRefundFailureReason("AlreadyRefunded")
    @Parcelize
    class NotFound : PayPalQrcRefundFailureReason("NotFound")
    @Parcelize
    class AmountTooHigh : PayPalQrcRefundFailureReason("AmountTooHigh")
    @Parcelize
    class PartialRefundNotSupported : PayPalQrcRefundFailureReason("PartialRefundNotSupported")
    @Parcelize
    class InsufficientFunds : PayPalQrcRefundFailureReason("InsufficientFunds")
    @Parcelize
    class RefundExpired : PayPalQrcRefundFailureReason("RefundExpired")
    @Parcelize
    class TechnicalError : PayPalQrcRefundFailureReason("TechnicalError")
    @Parcelize
    class NetworkError : PayPalQrcRefundFailureReason("NetworkError")
    @Parcelize
    class Failed : PayPalQrcRefundFailureReason("Failed")

    override fun toString(): String = "PayPalQrcRefundFailureReason#$toString"
}

/**
 * With no else branch, every RefundFailureReason subtype needs a case here, and each call builds a
 * new instance.
 */
fun RefundFailureReason.toPayPalQrcRefundFailureReason(): PayPalQrcRefundFailureReason = when (this) {
    is RefundFailureReason.AlreadyRefunded -> PayPalQrcRefundFailureReason.AlreadyRefunded()
    is RefundFailureReason.AmountTooHigh -> PayPalQrcRefundFailureReason.AmountTooHigh()
    is RefundFailureReason.Failed -> PayPalQrcRefundFailureReason.Failed()
    is RefundFailureReason.InsufficientFunds -> PayPalQrcRefundFailureReason.InsufficientFunds()
    is RefundFailureReason.NetworkError -> PayPalQrcRefundFailureReason.NetworkError()
    is RefundFailureReason.NotAuthenticated -> PayPalQrcRefundFailureReason.NotAuthenticated()
    is RefundFailureReason.NotAuthorized -> PayPalQrcRefundFailureReason.NotAuthorized()
    is RefundFailureReason.NotFound -> PayPalQrcRefundFailureReason.NotFound()
    is RefundFailureReason.PartialRefundNotSupported -> PayPalQrcRefundFailureReason.PartialRefundNotSupported()
    is RefundFailureReason.RefundExpired -> PayPalQrcRefundFailureReason.RefundExpired()
    is RefundFailureReason.TechnicalError -> PayPalQrcRefundFailureReason.TechnicalError()
}
