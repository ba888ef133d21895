/*
 * Simulates a card refund in dev mode: the user picks a scripted outcome and the state LiveData
 * moves from Initial to Selection, then Loading, then Completed or Failed. onStart must run first
 * to leave Initial. onCaseClicked sends each case either to a mocked success payload or to a
 * mocked failure reason. Both paths pass through runAfterLoading, which shows Loading for 600 ms
 * before posting the result. onBackPressed keeps a failure on screen and otherwise posts Invalid.
 */
package com.torlatro.sdk.feature.cardreader.ui.devmode.refund

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.torlatro.sdk.core.devmode.DevModeCardRefundCases
import com.torlatro.sdk.feature.cardreader.payment.devmode.DevModeRefundResult
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.ui.CardAction
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DevModeCardRefundViewModel(private val cardRefund: CardAction.CardRefund) : ViewModel() {

    /**
     * Every write uses postValue, which works from any thread, except in onStart, which sets the
     * value directly and so must be called on the main thread.
     */
    val state = MutableLiveData<DevModeCardRefundState>(DevModeCardRefundState.Initial)

    class Factory(private val cardRefund: CardAction.CardRefund) : ViewModelProvider.Factory {
        // Unchecked cast: this factory returns a DevModeCardRefundViewModel whatever modelClass is
        // requested.
        override fun <T : ViewModel> create(modelClass: Class<T>) = DevModeCardRefundViewModel(cardRefund) as T
    }

    private fun onRefundError(reason: RefundFailureReason) {
        runAfterLoading {
            state.postValue(DevModeCardRefundState.Failed(reason))
        }
    }

    private fun onRefundSuccess() {
        runAfterLoading {
            val payload: RefundPayload = DevModeRefundResult().mockSuccessRefundPayload(1000L, cardRefund.amount)
            state.postValue(DevModeCardRefundState.Completed(payload))
        }
    }

    /**
     * Posts Loading at once and the job's result after the delay. The coroutine lives in
     * viewModelScope, so if the ViewModel is cleared first it is cancelled and the job never runs.
     */
    private fun runAfterLoading(job: () -> Unit) {
        state.postValue(DevModeCardRefundState.Loading)
        viewModelScope.launch {
            // Simulate a processing delay
            delay(600)
            job.invoke()
        }
    }

    fun onBackPressed() {
        // Reads the last value already delivered, so a value posted but not yet dispatched is not
        // seen here.
        when (val currentState = state.value) {
            is DevModeCardRefundState.Failed -> {
                // Posts a new Failed with the same reason, so the failure is emitted again rather
                // than replaced by Invalid.
                state.postValue(DevModeCardRefundState.Failed(currentState.reason))
            }
            else -> {
                state.postValue(DevModeCardRefundState.Invalid)
            }
        }
    }

    fun onCaseClicked(cases: DevModeCardRefundCases, context: Context) {
        when (cases) {
            DevModeCardRefundCases.SuccessRefund -> onRefundSuccess()
            DevModeCardRefundCases.PaymentNotFound -> onRefundError(DevModeRefundResult().mockRefundFailureReasonPaymentNotFound(context))
            DevModeCardRefundCases.NotRefundable -> onRefundError(DevModeRefundResult().mockRefundFailureReasonNotRefundable(context))
            DevModeCardRefundCases.TechnicalError -> onRefundError(DevModeRefundResult().mockRefundFailureReasonTechnicalError(context))
            else -> Unit
        }
    }

    fun onStart() {
        // Only a call made while the state is Initial moves it to Selection, so calling onStart
        // again leaves the current step as it is.
        if (state.value !is DevModeCardRefundState.Initial) return
        state.value = DevModeCardRefundState.Selection
    }
}
