/*
 * Translates the shared refund failure reason into its Venmo counterpart, making one new instance
 * per call; the JVM class name is fixed so Java callers see VenmoQrcRefundFailureReasonKt.
 */
@file:JvmName("VenmoQrcRefundFailureReasonKt")

package com.torlatro.sdk.feature.qrc.venmo.refund

import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason

/**
 * The when has no else, so a new RefundFailureReason subtype stops compilation here until it is
 * mapped; Cancelled has no source case and is never returned.
 */
fun RefundFailureReason.toVenmoQrcRefundFailureReason(): VenmoQrcRefundFailureReason = when (this) {
    is RefundFailureReason.AlreadyRefunded -> VenmoQrcRefundFailureReason.AlreadyRefunded()
    is RefundFailureReason.AmountTooHigh -> VenmoQrcRefundFailureReason.AmountTooHigh()
    is RefundFailureReason.Failed -> VenmoQrcRefundFailureReason.Failed()
    is RefundFailureReason.InsufficientFunds -> VenmoQrcRefundFailureReason.InsufficientFunds()
    is RefundFailureReason.NetworkError -> VenmoQrcRefundFailureReason.NetworkError()
    is RefundFailureReason.NotAuthenticated -> VenmoQrcRefundFailureReason.NotAuthenticated()
    is RefundFailureReason.NotAuthorized -> VenmoQrcRefundFailureReason.NotAuthorized()
    is RefundFailureReason.NotFound -> VenmoQrcRefundFailureReason.NotFound()
    is RefundFailureReason.PartialRefundNotSupported -> VenmoQrcRefundFailureReason.PartialRefundNotSupported()
    is RefundFailureReason.RefundExpired -> VenmoQrcRefundFailureReason.RefundExpired()
    is RefundFailureReason.TechnicalError -> VenmoQrcRefundFailureReason.TechnicalError()
}
