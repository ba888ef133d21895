/*
 * Drives a developer-mode refund simulation through a state held in LiveData. onStart moves
 * Initial to Selection, and a clicked case posts Loading, then, after a 600 ms coroutine delay,
 * posts either Completed with a mocked result or Failed with a reason. Back presses post Invalid,
 * unless the state is Failed, in which case it is posted again. The Factory passes the
 * constructor's reference and amount straight through.
 */
package com.torlatro.sdk.feature.qrc.devmode.refund

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeQrcRefundCases
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Completed
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Failed
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Initial
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Invalid
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Loading
import com.torlatro.sdk.feature.qrc.devmode.refund.DevModeQrcRefundState.Selection
import com.torlatro.sdk.feature.qrc.refund.RefundFailureReason
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeQrcRefundViewModel(val reference: String?, val amount: Long?) : ViewModel() {

    val state: MutableLiveData<DevModeQrcRefundState> = MutableLiveData(Initial)

    fun onStart() {
        // Only the Initial state advances, so repeated calls leave any later state untouched.
        if (state.value !is Initial) return
        state.value = Selection
    }

    fun onBackPressed() {
        val value = state.value
        if (value is Failed) {
            // A new Failed with the same reason is posted, so the failure is kept instead of being
            // replaced by Invalid.
            state.postValue(Failed(value.reason))
        } else {
            state.postValue(Invalid)
        }
    }

    fun onCaseClicked(case: DevModeQrcRefundCases) {
        // Cases not listed here fall to the empty branch and leave the state unchanged.
        when (case) {
            DevModeQrcRefundCases.SuccessPayPalRefund -> onPaymentSuccess("PayPal")
            DevModeQrcRefundCases.SuccessVenmoRefund -> onPaymentSuccess("Venmo")
            DevModeQrcRefundCases.RefundNotFound -> onPaymentError(RefundFailureReason.NotFound)
            DevModeQrcRefundCases.InsufficientFunds -> onPaymentError(RefundFailureReason.InsufficientFunds)
            DevModeQrcRefundCases.RefundFailed -> onPaymentError(RefundFailureReason.Failed)
            else -> {}
        }
    }

    private fun onPaymentSuccess(type: String) {
        runAfterLoading {
            val refundResult = DevModeQrcRefundResult()
            // A null reference becomes an empty string and a null amount defaults to 1000.
            state.postValue(
                Completed(
                    refundResult.mockSuccessQrcRefund(type, reference.orEmpty(), amount ?: 1000L)
                )
            )
        }
    }

    private fun onPaymentError(reason: RefundFailureReason) {
        runAfterLoading {
            state.postValue(Failed(reason))
        }
    }

    private fun runAfterLoading(job: () -> Unit) {
        // Loading is posted before the coroutine starts, so it is queued ahead of the delayed
        // result.
        state.postValue(Loading)
        viewModelScope.launch {
            // Simulated processing time before the result is delivered
            delay(600L)
            job()
        }
    }

    class Factory(private val reference: String?, private val amount: Long?) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DevModeQrcRefundViewModel(reference, amount) as T
        }
    }
}
