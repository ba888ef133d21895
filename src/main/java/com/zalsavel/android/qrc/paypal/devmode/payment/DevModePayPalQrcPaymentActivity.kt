/*
 * Hosts the dev-mode PayPal QR payment flow. It creates the shared payment view model from
 * checkout, reference and appearance, applies each state the view model emits, and turns
 * base-class outcomes into PayPalQrcPaymentResult parcelables. Exit requests go back through the
 * view model, and the base class gets the PayPal payment fragment to show.
 */
package com.zalsavel.android.qrc.paypal.devmode.payment

import android.os.Bundle
import android.os.Parcelable
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentActivity
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentFragment
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentState
import com.zalsavel.android.qrc.devmode.payment.DevModeQrcPaymentViewModel
import com.zalsavel.android.qrc.model.QrcPayment
import com.zalsavel.android.qrc.paypal.ui.payment.PayPalQrcPaymentResult
import com.zalsavel.android.qrc.paypal.ui.payment.toPayPalQrcPayment
import com.zalsavel.android.qrc.paypal.ui.payment.toPayPalQrcPaymentFailureReason
import com.zalsavel.android.qrc.transaction.QrcTransactionFailureReason

class DevModePayPalQrcPaymentActivity : DevModeQrcPaymentActivity() {
    /**
     * The view model is created lazily on first access in onCreate. Fragments that request the
     * activity-scoped view model receive this same instance.
     */
    private val viewModel: DevModeQrcPaymentViewModel by viewModels {
        DevModeQrcPaymentViewModel.Factory(
            checkout,
            reference,
            appearance
        )
    }

    private val observer = Observer<DevModeQrcPaymentState> { state ->
        setDevModeState(state)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is bound to the activity lifecycle and registered before onStart(), so
        // states produced after that call are applied.
        viewModel.state.observe(this, observer)
        viewModel.onStart()
    }

    override fun onCreateResultCancelled(): Parcelable =
        PayPalQrcPaymentResult.Canceled()

    override fun onCreateResultCompleted(payment: QrcPayment): Parcelable =
        PayPalQrcPaymentResult.Completed(payment.toPayPalQrcPayment(reference ?: ""))

    override fun onCreateResultFailed(reason: QrcTransactionFailureReason): Parcelable =
        when (reason) {
            // Buyer and merchant cancellations both yield Canceled, the same result as
            // onCreateResultCancelled. Every other reason becomes Failed with the mapped PayPal
            // reason.
            QrcTransactionFailureReason.CancelledByBuyer -> PayPalQrcPaymentResult.Canceled()
            QrcTransactionFailureReason.CancelledByMerchant -> PayPalQrcPaymentResult.Canceled()
            else -> PayPalQrcPaymentResult.Failed(reason.toPayPalQrcPaymentFailureReason())
        }

    override fun onExit() {
        viewModel.onBackPressed()
    }

    override fun onCreatePaymentFragment(): DevModeQrcPaymentFragment =
        DevModePayPalQrcPaymentFragment()
}
