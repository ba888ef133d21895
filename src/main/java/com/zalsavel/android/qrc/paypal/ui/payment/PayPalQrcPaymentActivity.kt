/*
 * Hosts a QR payment flow. onCreate starts observing the view model's state and then asks
 * RequirementsFragment to secure authentication, fine location permission and enabled location
 * under the payment scope; the view model's onStart runs only when that fragment reports code 1,
 * otherwise the activity exits through the view model. Each state change goes to the base
 * PaymentActivity through setState, and the base class calls back into the onCreateResult methods
 * to build the Parcelable result. IntentBuilder assembles the launching intent and chooses the
 * activity class, and fromIntent reads the result back out of the returned intent.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.util.DevMode
import com.zalsavel.android.qrc.model.QrcCheckout
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.paypal.devmode.payment.DevModePayPalQrcPaymentActivity
import com.zalsavel.android.qrc.paypal.ui.PayPalQrcType
import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason
import com.zalsavel.android.qrc.ui.payment.PaymentActivity
import com.zalsavel.android.qrc.ui.payment.PaymentFragment
import com.zalsavel.android.qrc.ui.payment.QrcPaymentResult
import com.zalsavel.android.qrc.ui.payment.QrcPaymentState
import com.torlatro.android.sdk.core.requirements.Requirement
import com.torlatro.android.sdk.core.requirements.RequirementsFragment

class PayPalQrcPaymentActivity : PaymentActivity() {
    
    /**
     * Created lazily, so checkoutId, checkout and reference, which are not declared here, must be
     * ready by the first access; that first access is the observe call in onCreate, after
     * super.onCreate.
     */
    private val viewModel: PayPalQrcPaymentViewModel by viewModels {
        PayPalQrcPaymentViewModel.Factory(applicationContext, checkoutId, checkout, reference)
    }

    /**
     * Every emitted state is passed on to PaymentActivity.setState; the observer is registered in
     * onCreate and bound to this activity's lifecycle.
     */
    private val observer = Observer<QrcPaymentState> { state ->
        setState(state)
    }

    private fun onInternalBuildStart() {
        viewModel.onStart()
    }

    private fun onPublicBuildStart() {
        // The listener is registered before navigating so the answer from RequirementsFragment
        // cannot be missed.
        supportFragmentManager.setFragmentResultListener("RequirementsFragment:RESULT_TAG", this) { _, result ->
            if (result.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0) == 1) {
                onInternalBuildStart()
            } else {
                onExit()
            }
        }

        navigateTo(
            RequirementsFragment.Builder()
                .requirement(Requirement.Authentication)
                .requirement(Requirement.FineLocationPermission)
                .requirement(Requirement.LocationEnabled)
                .scope(Scope.Payment)
                .build()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel.state.observe(this, observer)

        // This runs on every onCreate, including recreation after a configuration change, so the
        // requirements check is repeated each time the activity is created.
        onPublicBuildStart()
    }

    override fun onCreateResultCancelled(): Parcelable {
        return PayPalQrcPaymentResult.Canceled()
    }

    override fun onCreateResultCompleted(payment: QrcPayment): Parcelable {
        // A null reference becomes an empty string, so a completed payload always carries a
        // non-null reference.
        return PayPalQrcPaymentResult.Completed(payment.toPayPalQrcPayment(reference ?: ""))
    }

    /**
     * Buyer and merchant cancellations are reported as Canceled, not Failed. This must stay in
     * step with toPayPalQrcPaymentFailureReason, which throws AssertionError for those two cases.
     */
    override fun onCreateResultFailed(reason: QrcTransactionFailureReason): Parcelable {
        return when (reason) {
            QrcTransactionFailureReason.CancelledByBuyer -> PayPalQrcPaymentResult.Canceled()
            QrcTransactionFailureReason.CancelledByMerchant -> PayPalQrcPaymentResult.Canceled()
            else -> PayPalQrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }
    }

    /**
     * Exit is handed to the view model as a back press.
     */
    override fun onExit() {
        viewModel.onBackPressed()
    }

    override fun onCreatePaymentFragment(): PaymentFragment {
        return PayPalQrcPaymentFragment()
    }

    /**
     * Collects amount, reference and appearance. build checks them and writes them through
     * IntentDecorator into an intent that targets the chosen activity class.
     */
    class IntentBuilder(private val context: Context) {
        private val decorator = IntentDecorator()
        private var amount: Long? = null
        private var checkout: QrcCheckout? = null
        private var reference: String? = null
        private var appearance: PayPalQrcType = PayPalQrcType.PayPal

        fun appearance(type: PayPalQrcType) = apply {
            this.appearance = type
        }

        /**
         * Dev mode takes precedence: when DevMode.isEnabled is set, the dev activity is used for
         * both types. Otherwise PayPal maps to this activity and any other type maps to the Venmo
         * activity.
         */
        private fun getIntentActivityClazz(): Class<out PaymentActivity> {
            return when {
                DevMode.isEnabled -> DevModePayPalQrcPaymentActivity::class.java
                appearance == PayPalQrcType.PayPal -> PayPalQrcPaymentActivity::class.java
                else -> VenmoPayPalQrcPaymentActivity::class.java
            }
        }

        /**
         * Wraps a bare total in a single-product checkout so the product sum matches the total.
         * For example, 1250 becomes one "Total Amount" line with unitPrice 1250, quantity 1.0 and
         * checkout amount 1250.
         */
        private fun toQrcCheckout(totalAmount: Long): QrcCheckout {
            return QrcCheckout.builder()
                .addProduct(
                    QrcCheckout.Product.builder()
                        .name("Total Amount")
                        .unitPrice(totalAmount)
                        .quantity(1.0)
                        .build()
                )
                .amount(totalAmount)
                .build()
        }

        fun amount(amount: Long) = apply {
            this.amount = amount
        }

        fun reference(reference: String) = apply {
            // A reference longer than 128 characters throws IllegalArgumentException here, at call
            // time rather than at build.
            require(reference.length <= 128) { "Reference should be up to 128 chars long" }
            this.reference = reference
        }

        /**
         * The fields are copied into locals so the require checks can smart-cast them to non-null.
         * Amount is checked before reference, so a builder missing both fails with the amount
         * message.
         */
        fun build(): Intent {
            val amount = amount
            val reference = reference
            val checkout = checkout

            require (amount != null) { "Amount is mandatory" }
            decorator.checkout(toQrcCheckout(amount))
            require (reference != null) { "Reference is mandatory" }
            decorator.reference(reference)

            if (checkout != null) {
                decorator.checkout(checkout)
            }
            // Only the enum constant's name, such as "PayPal", is stored in the intent.
            decorator.appearance(appearance.name)

            return decorator.decorate(Intent(context, getIntentActivityClazz()))
        }
    }

    companion object {

        @JvmStatic
        val RESULT_EXTRA_REQUEST = "RESULT_EXTRA_REQUEST"
        /**
         * fromIntent reads the result payload under this key.
         */
        @JvmStatic
        val RESULT_EXTRA_PAYLOAD = "KEY_PAYMENT_RESULT"

        @Suppress("DEPRECATION")
        @JvmStatic
        fun fromIntent(intent: Intent): PayPalQrcPaymentResult {
            // The result's class loader is set so the Parcelable payload can be unmarshalled. The
            // deprecated typed getParcelableExtra is what the suppression covers.
            intent.setExtrasClassLoader(QrcPaymentResult::class.java.classLoader)
            val payload = intent.getParcelableExtra<PayPalQrcPaymentResult>(RESULT_EXTRA_PAYLOAD)
            // A missing payload throws IllegalArgumentException instead of returning null.
            return payload ?: throw IllegalArgumentException("Intent has no result")
        }
    }
}
