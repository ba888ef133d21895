/*
 * Defines the closed set of reasons a Venmo QR-code refund can fail with, each a parcelable
 * subclass that carries only a fixed label used by toString.
 */
package com.torlatro.sdk.feature.qrc.venmo.refund

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * The label lives in the parent constructor, so Parcelize writes nothing for it, and rebuilding a
 * subclass restores the label from the constructor call.
 */
sealed class VenmoQrcRefundFailureReason(
    private val toString: String
) : FailureReason, Parcelable {

    /**
     * Returns the FailureReason default unchanged.
     */
    override val id: String
        get() = super.id

    @Parcelize
    class Cancelled : VenmoQrcRefundFailureReason("Cancelled")
    @Parcelize
    class NotAuthenticated : VenmoQrcRefundFailureReason("NotAuthenticated")
    @Parcelize
    class NotAuthorized : VenmoQrcRefundFailureReason("NotAuthorized")
    @Parcelize
    class AlreadyRefunded : VenmoQrcRefundFailureReason("AlreadyRefunded")
    @Parcelize
    class NotFound : VenmoQrcRefundFailureReason("NotFound")
    @Parcelize
    class AmountTooHigh : VenmoQrcRefundFailureReason("AmountTooHigh")
    @Parcelize
    class PartialRefundNotSupported : VenmoQrcRefundFailureReason("PartialRefundNotSupported")
    @Parcelize
    class InsufficientFunds : VenmoQrcRefundFailureReason("InsufficientFunds")
    @Parcelize
    class RefundExpired : VenmoQrcRefundFailureReason("RefundExpired")
    @Parcelize
    class TechnicalError : VenmoQrcRefundFailureReason("TechnicalError")
    @Parcelize
    class NetworkError : VenmoQrcRefundFailureReason("NetworkError")
    @Parcelize
    class Failed : VenmoQrcRefundFailureReason("Failed")

    /**
     * For example, NotFound() prints as VenmoQrcRefundFailureReason#NotFound; instances compare by
     * identity, so check the type with is rather than ==.
     */
    override fun toString(): String = "VenmoQrcRefundFailureReason#$toString"
}
