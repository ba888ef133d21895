package com.torlatro.sdk.feature.qrc.paypal.ui.payment

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.feature.qrc.model.QrcPayment
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentContainer
import com.torlatro.sdk.feature.qrc.ui.payment.QrcPaymentPayload
import com.torlatro.sdk.feature.qrc.ui.payment.toQrcPaymentPayload
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils
import com.torlatro.sdk.features.Payment
import com.torlatro.sdk.ui.TorlatroResult

/**
 * Entry point to accept a payment through PayPal or Venmo.
 *
 * To create an [Intent] for the payment use [IntentBuilder].
 *
 * The payment payload can be extracted from the result using [fromResult].
 */
@Deprecated(
    message = "Deprecated, Use Actions instead, PayPalQrcAction or VenmoQrcAction",
    replaceWith = ReplaceWith("PayPalQrcAction", "com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction"),
    level = DeprecationLevel.WARNING
)
/**
 * Holds no state of its own. It only groups the builder and fromResult.
 */
public class PayPalQrcPaymentActivity {

    /**
     * Helper class to create [Intent] to start activity.
     *
     * @param context context to start activity.
     * @see Intent
     */
    @Deprecated(
        message = "Deprecated way to create intent for the SDK, use Actions instead.",
        replaceWith = ReplaceWith("PayPalQrcAction.Payment().charge(context)", "com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction", "com.torlatro.sdk.charge"),
        level = DeprecationLevel.WARNING
    )
    public class IntentBuilder(private val context: Context) {

        /**
         * Null means not set yet, and build rejects it. The sign and zero are not checked here.
         */
        private var amount: Long? = null
        private var reference: String? = null
        private var appearance: PayPalQrcType = PayPalQrcType.PayPal

        /**
         * Amount to be paid. Mandatory!
         */
        public fun amount(amount: Long): IntentBuilder = this.also {
            it.amount = amount
        }

        /**
         * Reference of the purchase (payment description).
         * Should be up to 128 chars long! Mandatory!
         */
        public fun reference(reference: String): IntentBuilder = this.also {
            // Counts UTF-16 chars, and exactly 128 is accepted. Over the limit, this throws and
            // the reference already set is kept.
            if (reference.length > QrcPaymentContainer.REFERENCE_MAX_CHAR_SIZE)
                throw IllegalArgumentException("Reference should be up to 128 chars long")

            it.reference = reference
        }

        /**
         * Set appearance of the start payment UI
         * such as Paypal brand or Venmo.
         * Default value: [PayPalQrcType.PayPal]
         */
        public fun appearance(type: PayPalQrcType): IntentBuilder = this.also {
            it.appearance = type
        }

        /**
         * Builds intent to start activity with parameters that were set.
         */
        public fun build(): Intent {
            // Copied to locals because the properties are mutable vars and cannot be smart-cast to
            // non-null after the checks.
            val amount = amount
            val reference = reference

            if (amount == null) throw IllegalArgumentException("Amount is mandatory")
            if (reference == null) throw IllegalArgumentException("Reference is mandatory")

            // Any appearance other than PayPal produces a Venmo payment.
            val payment: Payment = if (appearance == PayPalQrcType.PayPal) {
                PayPalQrcAction.Payment(amount, reference)
            } else {
                VenmoQrcAction.Payment(amount, reference)
            }

            // The intent comes from the same action path as PayPalQrcAction and VenmoQrcAction.
            return ActionUtils.charge(payment, context)
        }
    }

    public companion object {
        /**
         * Extracts a Payment payload from the result.
         *
         * @param result Result extracted from [android.app.Activity.onActivityResult].
         * @return Payment payload.
         * @throws IllegalArgumentException if the payload is not a [QrcPayment].
         * @see QrcPaymentPayload
         */
        @JvmStatic
        public fun fromResult(result: TorlatroResult.Completed<*>): QrcPaymentPayload {
            // A payload that is not a QrcPayment, including null, falls through to the throw.
            result.payload
                .let { it as? QrcPayment }
                ?.let { return it.toQrcPaymentPayload() }

            throw IllegalArgumentException("Payload is not PayPal Qrc Payment")
        }
    }
}
