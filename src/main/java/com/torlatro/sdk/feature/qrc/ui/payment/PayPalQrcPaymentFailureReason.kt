/*
 * Parcelable failure reasons for a QR code payment result, one object per fixed reason and a class
 * per limit. Each passes a label that toString shows after a fixed prefix.
 */
package com.torlatro.sdk.feature.qrc.ui.payment

import android.os.Parcelable
import com.torlatro.sdk.ui.FailureReason
import kotlinx.parcelize.Parcelize

/**
 * Why a QR code payment failed, as its result reports it. The limits carry the amount that was
 * crossed.
 */
sealed class PayPalQrcPaymentFailureReason(
    private val toString: String
) : FailureReason, Parcelable {

    /**
     * This returns the FailureReason interface's own default id unchanged.
     */
    override val id: String
        get() = super.id

    @Parcelize
    object ActivationNotCompleted : PayPalQrcPaymentFailureReason("ActivationNotCompleted")
    @Parcelize
    object LocationFetchFailed : PayPalQrcPaymentFailureReason("LocationFetchFailed")
    @Parcelize
    object NetworkError : PayPalQrcPaymentFailureReason("NetworkError")
    @Parcelize
    object TechnicalError : PayPalQrcPaymentFailureReason("TechnicalError")
    @Parcelize
    object Timeout : PayPalQrcPaymentFailureReason("Timeout")
    @Parcelize
    object FeatureNotEnabled : PayPalQrcPaymentFailureReason("FeatureNotEnabled")
    @Parcelize
    object SellerDataError : PayPalQrcPaymentFailureReason("SellerDataError")
    /**
     * Parcelize writes and restores the amount, so the limit survives being put in a Bundle.
     */
    @Parcelize
    class BelowMinimum(val amount: Long) : PayPalQrcPaymentFailureReason("BelowMinimum")
    @Parcelize
    class AboveMaximum(val amount: Long) : PayPalQrcPaymentFailureReason("AboveMaximum")

    /**
     * The amount is not included. BelowMinimum(500) prints as
     * PayPalQrcPaymentFailureReason#BelowMinimum.
     */
    override fun toString(): String = "PayPalQrcPaymentFailureReason#$toString"
}
