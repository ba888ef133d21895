/*
 * Supplies canned refund outcomes for devMode: one success payload built from the caller's
 * amounts, and three failure reasons, each built with a new DevModeTranslations over the given
 * Context.
 */
package com.torlatro.sdk.feature.cardreader.payment.devmode

import android.content.Context

import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

/**
 * Provides devMode mocks of RefundPayload and RefundFailureReason objects
 */
class DevModeRefundResult {

    /**
     * Both amounts pass through unchanged, so a partial refund such as 1000 original with 400
     * refunded stays visible, while the UUID, card type and masked PAN are the same on every call.
     */
    fun mockSuccessRefundPayload(originalAmount: Long, refundedAmount: Long) = RefundPayload(
            originalAmount = originalAmount,
            refundedAmount = refundedAmount,
            cardPaymentUUID = "2420db84-6041-11ed-a687-0fe1acbcd38a",
            cardType = "VISA",
            maskedPan = "************0119"
    )

    /**
     * Each failure mock builds its own DevModeTranslations, so string keys come back as given and
     * resource ids resolve through the Context.
     */
    fun mockRefundFailureReasonPaymentNotFound(context: Context) = RefundFailureReason
            .NotFound(
                    DevModeTranslations(context)
            )

    fun mockRefundFailureReasonTechnicalError(context: Context) = RefundFailureReason
            .TechnicalError(
                    DevModeTranslations(context)
            )

    fun mockRefundFailureReasonNotRefundable(context: Context) = RefundFailureReason
            .NotRefundable(
                    DevModeTranslations(context)
            )
}
