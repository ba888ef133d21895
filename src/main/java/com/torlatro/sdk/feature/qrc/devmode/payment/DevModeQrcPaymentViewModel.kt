/*
 * Simulates a QR code payment outcome from a picked test case and publishes each stage through the
 * state LiveData. onStart moves Initial to Selection. A click posts Loading, then after 600 ms
 * posts Completed with a mocked payment or Failed with a reason. Dismissing a failure reposts it
 * with finish set, and back in any other state posts Invalid.
 */
package com.torlatro.sdk.feature.qrc.devmode.payment

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.torlatro.sdk.core.devmode.DevModeQrcPaymentCases
import com.torlatro.sdk.feature.qrc.model.QrcCheckout
import com.torlatro.sdk.feature.qrc.model.QrcPaymentType
import com.torlatro.sdk.feature.qrc.transaction.QrcTransactionFailureReason

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeQrcPaymentViewModel(
    val checkout: QrcCheckout,
    val reference: String,
) : ViewModel() {
    class Factory(
        private val checkout: QrcCheckout,
        private val reference: String,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>) =
            DevModeQrcPaymentViewModel(checkout, reference) as T
    }

    val state = MutableLiveData<DevModeQrcPaymentState>(DevModeQrcPaymentState.Initial)

    fun onCaseClicked(case: DevModeQrcPaymentCases) {
        // Cases without a branch here leave the state unchanged.
        when (case) {
            DevModeQrcPaymentCases.SuccessWithPayPal ->
                onPaymentSuccess(QrcPaymentType.PayPal.toString())
            DevModeQrcPaymentCases.SuccessWithVenmo ->
                onPaymentSuccess(QrcPaymentType.Venmo.toString())
            DevModeQrcPaymentCases.CancelledByCustomer ->
                onPaymentError(QrcTransactionFailureReason.CancelledByBuyer)
            DevModeQrcPaymentCases.TechnicalError ->
                onPaymentError(QrcTransactionFailureReason.TechnicalError)
            else -> {}
        }
    }

    private fun onPaymentError(reason: QrcTransactionFailureReason) {
        val doPostFailed: () -> Unit = {
            state.postValue(DevModeQrcPaymentState.Failed(false, reason))
        }

        // BelowMinimum fails at once without a Loading stage, while any other reason shows Loading
        // first.
        when (reason) {
            is QrcTransactionFailureReason.BelowMinimum -> doPostFailed()
            else -> runAfterLoading { doPostFailed() }
        }
    }

    private fun onPaymentSuccess(type: String) {
        runAfterLoading {
            val payment = DevModeQrcPaymentResult()
                .mockSuccessQrcPaymentResult(type, checkout.amount)
            state.postValue(DevModeQrcPaymentState.Completed(payment))
        }
    }

    /**
     * Cancelling viewModelScope when the ViewModel is cleared also cancels the delay, so a cleared
     * ViewModel never runs the job.
     */
    private fun runAfterLoading(job: () -> Unit) {
        state.postValue(DevModeQrcPaymentState.Loading)

        // Simulated loading time in milliseconds before the job runs
        viewModelScope.launch {
            delay(600L)
            job()
        }
    }

    /**
     * This only acts while the current value is Failed, and a post that is still pending is not
     * yet visible in state.value.
     */
    fun onDismissButtonClicked() {
        (state.value as? DevModeQrcPaymentState.Failed)
            ?.let { state.postValue(DevModeQrcPaymentState.Failed(true, it.reason)) }
    }

    fun onBackPressed() {
        when (state.value) {
            is DevModeQrcPaymentState.Failed -> onDismissButtonClicked()
            else -> state.postValue(DevModeQrcPaymentState.Invalid)
        }
    }

    fun onStart() {
        // It runs only from Initial, so a later start keeps the stage already reached. It assigns
        // value directly, so it must be called on the main thread.
        if (state.value !is DevModeQrcPaymentState.Initial) return

        state.value = DevModeQrcPaymentState.Selection
    }
}
