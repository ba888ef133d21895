/*
 * Drives the card refund screen. start stores the refund action once and launches a background
 * lookup of the original card payment by its reference. The lookup's success or failure becomes a
 * view intent for PaymentRefundsViewModel, whose state is exposed as LiveData. The callback-based
 * RefundsManager call is wrapped in suspendCancellableCoroutine, so the launched coroutine stays
 * suspended until a callback resumes it.
 */
package com.torlatro.sdk.feature.cardreader.ui.refunds

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.core.asMonitored
import com.torlatro.sdk.feature.cardreader.models.refunds.PaymentRefundsViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardAction

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class RefundsViewModel : ViewModel() {
    private val viewModel = PaymentRefundsViewModel()
    val state: LiveData<PaymentRefundsViewModel.State> = viewModel.state.toLiveData()

    private val monitoredViewModelScope = viewModelScope.asMonitored

    private fun fetch(refundsManager: RefundsManager) {
        monitoredViewModelScope.launch(Dispatchers.IO) {
            // With no paymentReferenceId, nothing is retrieved and no intent is sent, so the state
            // stays where it was.
            action.paymentReferenceId?.let { fetchReference(it, refundsManager) }
        }
    }

    private suspend fun fetchReference(transactionReference: String, refundsManager: RefundsManager) = suspendCancellableCoroutine<Unit> { continuation ->
        refundsManager.retrieveCardPayment(transactionReference,
                object : RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> {
                    override fun onSuccess(payload: CardPaymentPayload) {
                        // The refund combines the retrieved payment with the amount and refund
                        // reference from the stored action.
                        val refundInfo = RefundInfo.Builder(payload)
                                .amount(action.amount)
                                .reference(action.refundReference)
                                .build()

                        viewIntent(PaymentRefundsViewModel.ViewIntent.Start(refundInfo))
                        // Resuming after dispatching the intent ends the suspended fetch and lets
                        // the coroutine finish.
                        continuation.resume(Unit)
                    }

                    override fun onFailure(reason: RetrieveCardPaymentFailureReason) {
                        viewIntent(PaymentRefundsViewModel.ViewIntent.Internal.RetrievePaymentFailed(reason))
                        continuation.resume(Unit)
                    }
                })
    }

    /**
     * Set only by start. fetch and the callbacks read it, so any read before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var action: CardAction.CardRefund

    fun start(action: CardAction.CardRefund, refundsManager: RefundsManager) {
        // Later calls on the same ViewModel, for example after a configuration change, return
        // early. The payment is not fetched again and the new refundsManager is ignored.
        if (::action.isInitialized) return
        this.action = action
        fetch(refundsManager)
    }

    fun viewIntent(viewIntent: PaymentRefundsViewModel.ViewIntent) {
        viewModel.intent(viewIntent)
    }
}
