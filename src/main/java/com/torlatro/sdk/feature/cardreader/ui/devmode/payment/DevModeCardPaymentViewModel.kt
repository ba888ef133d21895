/*
 * Simulates a card payment for dev mode by stepping a LiveData through DevModeCardPaymentState
 * values on timers. onStart opens the case selection, and onCaseClicked maps the chosen case to a
 * success or failure path. The private helpers post Loading, wait, then post the outcome from
 * coroutines in viewModelScope, so pending steps are cancelled when the view model is cleared.
 * Factory supplies the reference, amount and tipping configuration used to build the success
 * result.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.payment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeCardPaymentCases
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeTransactionResult
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeCardPaymentViewModel(
    val reference: String?,
    val amount: Long,
    val tippingConfiguration: InternalTippingConfiguration?
) : ViewModel() {

    /**
     * Starts at Initial so onStart can tell a first start from a later one.
     */
    val state: MutableLiveData<DevModeCardPaymentState> = MutableLiveData(DevModeCardPaymentState.Initial)

    fun onStart() {
        // Only the first call moves Initial to Selection; later calls leave any later state, such
        // as Loading or Failed, in place.
        if (state.value !is DevModeCardPaymentState.Initial) {
            return
        }
        state.value = DevModeCardPaymentState.Selection
    }

    fun onCaseClicked(case: DevModeCardPaymentCases, context: Context) {
        when (case) {
            DevModeCardPaymentCases.SuccessPaid -> {
                // With tipping enabled, a fixed gratuity of 300 is simulated, which also lengthens
                // the Approved pause from 1000 to 3000 ms.
                if (tippingConfiguration?.isTippingEnabled() == true) {
                    onPaymentSuccess(gratuityAmount = 300)
                } else {
                    onPaymentSuccess()
                }
            }
            DevModeCardPaymentCases.CancelledByCustomer -> {
                onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonCancelledByCustomer(context))
            }
            DevModeCardPaymentCases.TechnicalError -> {
                onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonReaderDisconnected(context))
            }
            else -> {}
        }
    }

    private fun onPaymentError(reason: TransactionFailureReason) {
        val onFailed = { state.postValue(DevModeCardPaymentState.Failed(reason)) }
        // Amount limit failures are reported immediately, others after a simulated loading phase
        if (reason is TransactionFailureReason.AboveMaximum || reason is TransactionFailureReason.BelowMinimum) {
            onFailed()
        } else {
            runAfterLoading(onFailed)
        }
    }

    private fun onPaymentSuccess(gratuityAmount: Long? = null) {
        viewModelScope.launch {
            // Timeline with a tip: Loading at 0 ms, Approved(300) at 600 ms, Completed at about
            // 3600 ms; without a tip, Completed arrives at about 1600 ms.
            state.postValue(DevModeCardPaymentState.Loading)
            delay(600)
            state.postValue(DevModeCardPaymentState.Approved(gratuityAmount))
            val delayTime = if (gratuityAmount != null) 3000L else 1000L
            delay(delayTime)
            // A null reference becomes an empty string in the result payload.
            val transactionResultPayload = DevModeTransactionResult().mockSuccessTransactionResult(reference.orEmpty(), amount, gratuityAmount)
            state.postValue(DevModeCardPaymentState.Completed(transactionResultPayload))
        }
    }

    /**
     * A Failed state is posted again with the same reason so observers receive it once more;
     * backing out of any other state yields Invalid.
     */
    fun onBackPressed() {
        val currentState = state.value
        if (currentState is DevModeCardPaymentState.Failed) {
            state.postValue(DevModeCardPaymentState.Failed(currentState.reason))
        } else {
            state.postValue(DevModeCardPaymentState.Invalid)
        }
    }

    /**
     * Loading is posted at once and onComplete runs 600 ms later, matching the loading phase of
     * the success path.
     */
    private fun runAfterLoading(onComplete: () -> Unit) {
        state.postValue(DevModeCardPaymentState.Loading)
        viewModelScope.launch {
            delay(600)
            onComplete()
        }
    }

    class Factory(
        private val reference: String?,
        private val amount: Long,
        private val tippingConfiguration: InternalTippingConfiguration?
    ) : ViewModelProvider.Factory {

        /**
         * create ignores modelClass and always returns this view model, so it only works when
         * DevModeCardPaymentViewModel is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            DevModeCardPaymentViewModel(reference, amount, tippingConfiguration) as T
    }
}
