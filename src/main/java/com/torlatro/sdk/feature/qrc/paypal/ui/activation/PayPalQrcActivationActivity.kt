/*
 * Keeps a deprecated entry point that does not start an activity of its own: the nested builder
 * maps the chosen appearance to the PayPal or Venmo activation action and has ActionUtils build
 * the intent. The outer class has no members and only namespaces the builder.
 */
package com.torlatro.sdk.feature.qrc.paypal.ui.activation

import android.content.Context
import android.content.Intent
import com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction
import com.torlatro.sdk.feature.qrc.paypal.ui.PayPalQrcType
import com.torlatro.sdk.feature.qrc.venmo.VenmoQrcAction
import com.torlatro.sdk.features.ActionUtils

@Deprecated(
    level = DeprecationLevel.WARNING,
    replaceWith = ReplaceWith(
        "PayPalQrcAction",
        imports = ["com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction"]
    ),
    message = "Deprecated, Use Actions instead, PayPalQrcAction or VenmoQrcAction"
)
public class PayPalQrcActivationActivity {

    /**
     * Intent builder for [PayPalQrcActivationActivity]
     */
    @Deprecated(
        level = DeprecationLevel.WARNING,
        replaceWith = ReplaceWith(
            expression = "PayPalQrcAction.Activation.show(context)",
            imports = [
                "com.torlatro.sdk.feature.qrc.paypal.PayPalQrcAction",
                "com.torlatro.sdk.show"
            ]
        ),
        message = "Deprecated way to create intent for the SDK, use Actions instead."
    )
    public class IntentBuilder(private val context: Context) {

        /**
         * Defaults to PayPal, so calling build() without appearance() yields the PayPal activation
         * intent.
         */
        private var appearance = PayPalQrcType.PayPal

        /**
         * Appearance of the SDK
         * @param appearance
         * @return the intent builder
         */
        public fun appearance(appearance: PayPalQrcType): IntentBuilder {
            // Returning the builder lets calls chain, as in appearance(Venmo).build(); a later
            // call replaces an earlier value.
            this.appearance = appearance
            return this
        }

        /**
         * Build an intent
         * @return the intent
         */
        public fun build(): Intent {
            // Any value other than PayPal, that is Venmo, selects the Venmo activation action.
            val action = if (appearance == PayPalQrcType.PayPal) PayPalQrcAction.Activation else VenmoQrcAction.Activation
            return ActionUtils.show(action, context)
        }
    }
}
