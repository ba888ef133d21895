/*
 * Runs one refund as a state machine that changes only through intent: Start moves Initial to
 * WaitingConfirmation, Confirm moves that to Refunding, and the refund's own Completed or Failed
 * state ends it. Entering Refunding subscribes to the refunds manager and schedules the refund.
 * Once the manager lists a refund with the same id, that refund's state is followed and fed back
 * as RefundChanged. Leaving Refunding drops both subscriptions, and _state publishes the field
 * current after every intent.
 */
package com.torlatro.sdk.feature.cardreader.models.refunds

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.models.ViewModel
import com.torlatro.sdk.feature.cardreader.payment.refunds.Refund
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundFailureReason
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundInfo
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundsManager
import com.torlatro.sdk.feature.cardreader.payment.refunds.RetrieveCardPaymentFailureReason
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature

/**
 * The refund screen's model: once the card payment is known it waits for the merchant to
 * confirm, then schedules the refund and follows it to its end.
 */
internal class PaymentRefundsViewModel(
    private val refundsManager: RefundsManager = CardReaderFeature.Configuration.refundsManager
) : ViewModel<PaymentRefundsViewModel.State, PaymentRefundsViewModel.ViewIntent> {

    sealed class State {
        object Initial : State()
        class WaitingConfirmation(val refundInfo: RefundInfo) : State()
        class Refunding(val refundInfo: RefundInfo) : State()
        class Completed(val refundInfo: RefundInfo, val payload: RefundPayload) : State()
        class Failed(val refundInfo: RefundInfo, val reason: RefundFailureReason) : State()
        class RetrievePaymentFailed(val reason: RetrieveCardPaymentFailureReason) : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class ViewIntent {
        class Start(val refundInfo: RefundInfo) : ViewIntent()
        class Confirm : ViewIntent()
        object Stop : ViewIntent()

        sealed class Internal : ViewIntent() {
            class RetrievePaymentFailed(val reason: RetrieveCardPaymentFailureReason) : Internal()
            class RefundChanged(val state: Refund.State) : Internal()
        }

        override fun toString(): String = javaClass.simpleName
    }

    private val _state = MutableState.create<State>(State.Initial)

    override val state: com.torlatro.sdk.commons.state.State<State> = _state

    private var current: State = State.Initial

    /**
     * Reads current rather than the published state, so it acts only while Refunding and does
     * nothing once the model has moved on.
     */
    private val managerObserver = StateObserver<RefundsManager.State> { managerState ->
        val refundInfo = (current as? State.Refunding)?.refundInfo ?: return@StateObserver
        if (managerState is RefundsManager.State.HasRefunds) {
            // The manager can publish many HasRefunds states; once one refund state is being
            // followed, later ones are ignored.
            if (removeRefundObserver != null) return@StateObserver
            // Finished refunds are searched as well, so a refund that ended before this observer
            // first saw it is still found.
            val refundState = (managerState.active + managerState.finished).firstOrNull { it.id == refundInfo.id }
                ?.state ?: return@StateObserver
            // The removal is stored before subscribing, so if the refund state reaches intent at
            // once and leaves Refunding, the cleanup already finds it.
            removeRefundObserver = { refundState.removeObserver(refundObserver) }
            refundState.addObserver(refundObserver)
        }
    }

    private val refundObserver = StateObserver<Refund.State> { intent(ViewIntent.Internal.RefundChanged(it)) }

    private var removeRefundObserver: (() -> Unit)? = null

    override fun intent(intent: ViewIntent) {
        Log.PaymentRefundsViewModel.d("Intent: $intent in $current")
        // An intent that does not fit the current state returns current unchanged; for example,
        // Confirm while Initial stays Initial. Stop never changes the state.
        val new = when (intent) {
            is ViewIntent.Start -> if (current is State.Initial) State.WaitingConfirmation(intent.refundInfo) else current
            is ViewIntent.Confirm -> (current as? State.WaitingConfirmation)?.let { State.Refunding(it.refundInfo) } ?: current
            is ViewIntent.Stop -> current
            is ViewIntent.Internal.RetrievePaymentFailed -> State.RetrievePaymentFailed(intent.reason)
            is ViewIntent.Internal.RefundChanged -> when (val refund = intent.state) {
                is Refund.State.Completed -> State.Completed(refund.refundInfo, refund.payload)
                is Refund.State.Failed -> State.Failed(refund.refundInfo, refund.reason)
                else -> current
            }
        }
        // current is set before the subscriptions below, so an observer called back during them
        // already sees the new state.
        val old = current
        current = new
        // Only the step into Refunding subscribes and schedules; a repeated Confirm while
        // Refunding keeps the state and schedules nothing.
        if (old !is State.Refunding && new is State.Refunding) {
            refundsManager.state.addObserver(managerObserver)
            refundsManager.action(RefundsManager.Action.ScheduleRefund(new.refundInfo))
        }
        // Covers Completed, Failed and RetrievePaymentFailed arriving while Refunding, and
        // releases both observers once.
        if (old is State.Refunding && new !is State.Refunding) {
            refundsManager.state.removeObserver(managerObserver)
            removeRefundObserver?.invoke()
            removeRefundObserver = null
        }
        _state.update { new }
    }
}
