package com.torlatro.sdk.feature.cardreader.ui.payment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.torlatro.sdk.commons.ext.state.toLiveData
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

/**
 * The payment screens' view model: it owns the payment ([transactionState]) and the prompt that
 * asks whether to cancel it ([state]). A cancel during a step that can be cancelled asks first; a
 * cancel when nothing can be cancelled any more finishes the screens.
 */
internal class CardPaymentViewModel : ViewModel() {

    sealed class State {
        object Idle : State()
        object PromptVisible : State()
        object Finished : State()
    }

    sealed class ViewIntent {
        object Cancel : ViewIntent()
        object ConfirmTransactionCancel : ViewIntent()
        object DismissTransactionCancel : ViewIntent()
    }

    private val payment = PaymentViewModel.create(CardReaderFeature.Configuration.transactionsManager)

    val transactionState: LiveData<PaymentViewModel.State> = payment.state.toLiveData()

    private val _state = MutableLiveData<State>(State.Idle)

    val state: LiveData<State> = _state

    fun intent(intent: PaymentViewModel.ViewIntent) {
        payment.intent(intent)
        if (intent is PaymentViewModel.ViewIntent.CompleteFailedTransaction) _state.value = State.Finished
    }

    fun intent(intent: ViewIntent) {
        when (intent) {
            is ViewIntent.Cancel -> _state.value = when (transactionState.value) {
                is PaymentViewModel.CancelableState -> State.PromptVisible
                is PaymentViewModel.State.Failed -> State.Finished
                else -> _state.value
            }
            is ViewIntent.ConfirmTransactionCancel -> {
                _state.value = State.Idle
                payment.intent(PaymentViewModel.ViewIntent.Cancel)
            }
            is ViewIntent.DismissTransactionCancel -> _state.value = State.Idle
        }
    }

    override fun onCleared() {
        super.onCleared()
        payment.intent(PaymentViewModel.ViewIntent.Stop)
    }
}
