/*
 * Builds a refund Intent from values set on a builder, and reads a refund back from a completed
 * result. Both entry points are deprecated. IntentBuilder collects the amount, payment reference,
 * refund reference and appearance through chained setters. build() checks the two references,
 * picks a PayPal or Venmo refund action from the appearance, and passes it with the stored context
 * to ActionUtils.refund. fromResult casts a completed result's payload to QrcRefund.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.refund

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.refund.QrcRefund
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.ui.TorlatroResult
import kotlin.jvm.JvmStatic

@Deprecated(
    message = "Deprecated, Use Actions instead, PayPalQrcAction or VenmoQrcAction",
    ReplaceWith("PayPalQrcAction", "com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction"),
    DeprecationLevel.WARNING
)
class PayPalQrcRefundActivity {

    companion object {

        @JvmStatic
        fun fromResult(result: TorlatroResult.Completed<*>): QrcRefund =
            result.payload as? QrcRefund ?: throw IllegalArgumentException("Payload is not PayPal Qrc Refund")
    }

    @Deprecated(
        message = "Deprecated way to create intent for the SDK, use Actions instead.",
        ReplaceWith(
            "PayPalQrcAction.Refund().refund(context)",
            "com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction",
            "com.torlatro.sdk.refund"
        ),
        DeprecationLevel.WARNING
    )
    class IntentBuilder(private val context: Context) {

        /**
         * The amount defaults to 0 and is not checked here, so build() passes 0 on if amount() was
         * never called.
         */
        private var amount: Long = 0
        private var paymentReference: String? = null
        private var refundReference: String? = null
        /**
         * Defaults to PayPal. Any other appearance value makes build() create a Venmo action.
         */
        private var appearance: PayPalQrcType = PayPalQrcType.PayPal

        fun amount(amount: Long): IntentBuilder = apply {
            this.amount = amount
        }

        fun paymentReference(paymentReference: String): IntentBuilder = apply {
            this.paymentReference = paymentReference
        }

        fun appearance(appearance: PayPalQrcType): IntentBuilder = apply {
            this.appearance = appearance
        }

        fun reference(refundReference: String): IntentBuilder = apply {
            // The length is checked when the reference is set, so an over-long value throws
            // IllegalArgumentException at once rather than from build().
            require(refundReference.length <= QrcPaymentContainer.REFERENCE_MAX_CHAR_SIZE) { "Reference should be up to 128 chars long" }
            this.refundReference = refundReference
        }

        fun build(): Intent {
            // Both references must be set before build(). A missing one makes requireNotNull throw
            // IllegalArgumentException with the given message.
            val paymentRef = requireNotNull(paymentReference) { "paymentReference is mandatory" }
            val refundRef = requireNotNull(refundReference) { "Reference is mandatory" }

            val action = if (appearance == PayPalQrcType.PayPal) {
                PayPalQrcAction.Refund(amount, paymentRef, refundRef)
            } else {
                VenmoQrcAction.Refund(amount, paymentRef, refundRef)
            }

            return ActionUtils.refund(action, context)
        }
    }

}
