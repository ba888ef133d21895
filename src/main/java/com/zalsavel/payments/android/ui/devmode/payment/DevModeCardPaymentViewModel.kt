/*
 * Simulates a dev-mode card payment by posting a sequence of DevModeCardPaymentState values to one
 * LiveData. onStart moves Initial to Selection, then onCaseClicked picks a failure or success
 * path. Each path waits in viewModelScope before posting its final Failed, Approved or Completed
 * state.
 */
package com.zalsavel.payments.android.ui.devmode.payment

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.zalsavel.payments.android.payment.TransactionFailureReason
import com.zalsavel.payments.android.payment.devmode.DevModeTransactionResult
import com.torlatro.android.sdk.core.devmode.DevModeCardPaymentCases

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DevModeCardPaymentViewModel(val reference: String?, val amount: Long, val features: Long) : ViewModel() {

    class Factory(private val reference: String?, private val amount: Long, private val features: Long) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return DevModeCardPaymentViewModel(reference, amount, features) as T
        }
    }

    val state: MutableLiveData<DevModeCardPaymentState> = MutableLiveData(DevModeCardPaymentState.Initial)

    /**
     * Amount-limit failures go straight to Failed. Every other reason first shows Loading for 600
     * ms.
     */
    private fun onPaymentError(reason: TransactionFailureReason) = when (reason) {
        is TransactionFailureReason.AboveMaximum, is TransactionFailureReason.BelowMinimum -> state.postValue(DevModeCardPaymentState.Failed(reason))
        else -> runAfterLoading { state.postValue(DevModeCardPaymentState.Failed(reason)) }
    }

    private fun onPaymentSuccess(gratuityAmount: Long? = null) {
        viewModelScope.launch {
            state.postValue(DevModeCardPaymentState.Loading)
            delay(600L)
            state.postValue(DevModeCardPaymentState.Approved(gratuityAmount))
            // Approved stays up for 1000 ms without a gratuity and 3000 ms with one, so a 300
            // gratuity reaches Completed after 600 + 3000 ms.
            val delay = if (gratuityAmount == null) {
                1000L
            } else {
                3000L
            }
            delay(delay)
            // A null reference becomes an empty string in the mock result.
            state.postValue(DevModeCardPaymentState.Completed(DevModeTransactionResult().mockSuccessTransactionResult(reference ?: "", amount, gratuityAmount)))
        }
    }

    /**
     * The job runs 600 ms after Loading is posted, and is dropped if viewModelScope is cancelled
     * first.
     */
    private fun runAfterLoading(job: () -> Unit) {
        state.postValue(DevModeCardPaymentState.Loading)
        viewModelScope.launch {
            delay(600L)
            job()
        }
    }

    /**
     * state.value does not yet hold values still queued by postValue. Failed is reposted with its
     * reason, and any other state becomes Invalid.
     */
    fun onBackPressed() {
        when (val currentState = state.value) {
            is DevModeCardPaymentState.Failed -> state.postValue(DevModeCardPaymentState.Failed(currentState.reason))
            else -> state.postValue(DevModeCardPaymentState.Invalid)
        }
    }

    /**
     * Cases other than these three leave the state unchanged. With features 5, 5 and 1 is 1, so
     * the gratuity is 300. With features 4 the result is 0, so there is no gratuity.
     */
    fun onCaseClicked(cases: DevModeCardPaymentCases, context: Context?) = when (cases) {
        DevModeCardPaymentCases.CancelledByCustomer -> onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonCancelledByCustomer(context))
        DevModeCardPaymentCases.TechnicalError -> onPaymentError(DevModeTransactionResult().mockTransactionFailureReasonReaderDisconnected(context))
        // Feature bit 1 set: mock an approved payment with a gratuity
        DevModeCardPaymentCases.SuccessPaid -> if (features and 1L == 1L) onPaymentSuccess(
            300L
        ) else onPaymentSuccess()
        else -> {
        }
    }

    /**
     * Only a call made while still Initial has an effect, so later calls do not restart the flow.
     * It sets the value directly, so it must run on the main thread.
     */
    fun onStart() {
        if (state.value !is DevModeCardPaymentState.Initial) {
            return
        }
        state.value = DevModeCardPaymentState.Selection
    }
}
