/*
 * Holds the state of the dev-mode card refund flow and simulates the outcome of each selected
 * case. A chosen case posts Loading, waits 600 ms in viewModelScope, and then posts Completed with
 * a mock payload or Failed with a mock reason. The activity builds it through the Factory with the
 * RefundInfo, calls onStart once it begins observing, and the selection fragment calls
 * onCaseClicked.
 */
package com.zalsavel.payments.android.ui.devmode.refund

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalsavel.payments.android.payment.devmode.DevModeRefundResult
import com.zalsavel.payments.android.payment.refunds.RefundFailureReason
import com.zalsavel.payments.android.payment.refunds.RefundInfo
import com.zalsavel.payments.android.payment.refunds.RefundPayload
import com.torlatro.android.sdk.core.devmode.DevModeCardRefundCases
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeCardRefundViewModel(val refundInfo: RefundInfo) : ViewModel() {

    /**
     * The state starts at Initial, which the activity ignores until onStart moves it to Selection.
     */
    val state = MutableLiveData<DevModeCardRefundState>(DevModeCardRefundState.Initial)

    private fun onRefundError(reason: RefundFailureReason) {
        runAfterLoading { state.postValue(DevModeCardRefundState.Failed(reason)) }
    }

    private fun onRefundSuccess() {
        runAfterLoading {
            // The mock payload is built from the original card payment amount and the amount being
            // refunded.
            val payload: RefundPayload = DevModeRefundResult().mockSuccessRefundPayload(
                refundInfo.cardPayment.amount,
                refundInfo.amount
            )
            state.postValue(DevModeCardRefundState.Completed(payload))
        }
    }

    // Shows the loading state for a short while before running the job
    private fun runAfterLoading(job: () -> Unit) {
        // The job is not run if the ViewModel is cleared before the delay ends, because
        // viewModelScope cancels the coroutine.
        state.postValue(DevModeCardRefundState.Loading)
        viewModelScope.launch {
            delay(600)
            job.invoke()
        }
    }

    fun onBackPressed() {
        // A failure is posted again with the same reason, so the Failed result still reaches the
        // caller. Any other state becomes Invalid, which leaves the Canceled result in place.
        when (val currentState = state.value) {
            is DevModeCardRefundState.Failed -> state.postValue(DevModeCardRefundState.Failed(currentState.reason))
            else -> state.postValue(DevModeCardRefundState.Invalid)
        }
    }

    fun onCaseClicked(case: DevModeCardRefundCases, context: Context) {
        when (case) {
            DevModeCardRefundCases.SuccessRefund -> {
                onRefundSuccess()
            }
            DevModeCardRefundCases.PaymentNotFound -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonPaymentNotFound(context))
            }
            DevModeCardRefundCases.NotRefundable -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonNotRefundable(context))
            }
            DevModeCardRefundCases.TechnicalError -> {
                onRefundError(DevModeRefundResult().mockRefundFailureReasonTechnicalError(context))
            }
            else -> {
            }
        }
    }

    fun onStart() {
        // This guard lets only the first call leave Initial.
        if (state.value !is DevModeCardRefundState.Initial)
            return
        // The value is set synchronously rather than posted, so observers see Selection before
        // this returns.
        state.value = DevModeCardRefundState.Selection
    }

    /**
     * The factory ignores modelClass and always builds this ViewModel with the given RefundInfo.
     */
    internal class Factory(val refundInfo: RefundInfo) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel?> create(modelClass: Class<T>): T {
            return DevModeCardRefundViewModel(refundInfo) as T
        }
    }
}
