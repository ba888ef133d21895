/*
 * Runs refunds as a small state machine and fetches card payments to check whether they can be
 * refunded. Every action passes through state.update into a reducer, which also creates and starts
 * Refund objects as a side effect. Each started refund is observed, and its Completed or Failed
 * state feeds back a RefundFinished action that moves it from active to finished. Card payment
 * retrieval is a chain: merchant config supplies the currency, the payment is fetched by reference
 * and parsed, then checkRefundable asks the backend whether it can be refunded before the caller's
 * callback is answered.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.network.CardPaymentPayloadParser
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

import java.net.URLEncoder
import java.util.Currency
import java.util.UUID

internal class RefundsManagerImpl(
    private val merchantConfig: MerchantConfig,
    private val networkModule: NetworkModule,
    private val translations: Translations,
    private val refundFactory: (RefundInfo) -> Refund,
    private val eventsLoop: EventsLoop = TransactionsManager.eventsLoop
) : RefundsManager {

    override val state: MutableState<RefundsManager.State> =
        MutableState.create(RefundsManager.State.Empty)

    /**
     * Uses the currency name from the user config as an ISO code, so "EUR" gives the euro
     * Currency. A name that Currency does not recognise is logged and gives null.
     */
    private fun UserConfig.toCurrency(): Currency? {
        return try {
            Currency.getInstance(this.userInfo.currency.name)
        } catch (e: IllegalArgumentException) {
            Log.refundsManager.e("Can't get currency from name '${userInfo.currency}'", e)
            null
        }
    }

    override fun action(action: RefundsManager.Action) {
        // Reducing inside update makes the transition and its log line use the same current state.
        state.update { current ->
            val newState = reduce(current, action)
            Log.refundsManager.d("State $current -> $newState. Action: $action")
            newState
        }
    }

    /**
     * Dispatches on the current state kind to the overloads below, so each overload only handles
     * actions for one state.
     */
    internal fun reduce(current: RefundsManager.State, action: RefundsManager.Action): RefundsManager.State =
        when (current) {
            is RefundsManager.State.Empty -> reduce(current, action)
            is RefundsManager.State.HasRefunds -> reduce(current, action)
        }

    /**
     * RefundFinished is ignored here because no refund is active.
     */
    private fun reduce(current: RefundsManager.State.Empty, action: RefundsManager.Action): RefundsManager.State =
        when (action) {
            is RefundsManager.Action.ScheduleRefund -> RefundsManager.State.HasRefunds(listOf(createAndStartRefund(action)), emptyList())
            is RefundsManager.Action.Internal.RefundFinished -> current
        }

    private fun reduce(current: RefundsManager.State.HasRefunds, action: RefundsManager.Action): RefundsManager.State =
        when (action) {
            is RefundsManager.Action.ScheduleRefund -> {
                // Deduplicates by refundInfo.id against both lists. Scheduling the same id twice
                // keeps one refund and starts it once; an id that already finished is not refunded
                // again.
                when {
                    current.active.any { it.id == action.refundInfo.id } -> current
                    current.finished.any { it.id == action.refundInfo.id } -> current
                    else -> RefundsManager.State.HasRefunds(current.active + createAndStartRefund(action), current.finished)
                }
            }
            is RefundsManager.Action.Internal.RefundFinished -> onRefundFinished(current, action.id)
        }

    /**
     * The observer is attached before Start, so state changes made while starting still reach
     * refundObserver.
     */
    private fun createAndStartRefund(scheduleRefund: RefundsManager.Action.ScheduleRefund): Refund {
        return refundFactory(scheduleRefund.refundInfo).also {
            it.state.addObserver(refundObserver)
            it.action(Refund.Action.Start)
        }
    }

    override fun retrieveCardPayment(referenceId: String, callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        android.util.Log.d("###", "Retrieving in Manager")
        val cb = CallbackWrapper(eventsLoop, callback)
        // An empty reference fails at once with NotFound, without loading the merchant config or
        // calling the network.
        if (referenceId.isEmpty()) {
            android.util.Log.d("###", "No reference")
            cb.onFailure(RetrieveCardPaymentFailureReason.NotFound(translations))
            return
        }
        android.util.Log.d("###", "Getting merchant config")
        // A failed config load and an unrecognised currency are both reported as NotAuthorized.
        merchantConfig.getUserConfigAsync { result ->
            if (result.isSuccess) {
                val userConfig = result.getOrThrow()
                android.util.Log.d("###", "Has merchant config -> $userConfig")
                val currency = userConfig.toCurrency()
                if (currency != null) {
                    android.util.Log.d("###", "Do retrieve")
                    doRetrieve(referenceId, currency, cb)
                } else {
                    cb.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
                }
            }

            result.exceptionOrNull()?.let {
                cb.onFailure(RetrieveCardPaymentFailureReason.NotAuthorized(translations))
            }
        }
    }

    private fun doRetrieve(referenceId: String, currency: Currency, callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        Log.refundsManager.d("App -> Backend [RetrieveCardPayment:$referenceId]")
        // Looks up the payment by its API reference and hands checkRefundable to the response
        // handler as the next step of the chain.
        networkModule.createNetworkClient(Service.Api, Scope.Refund).request(
            "resources/payment/card",
            mapOf("apiReference" to referenceId),
            RetrieveCardPaymentResponseCallback(referenceId, translations, callback, CardPaymentPayloadParser(currency, referenceId), ::checkRefundable)
        )
    }

    internal fun checkRefundable(cardPaymentPayload: CardPaymentPayload, callback: RefundsManager.Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>) {
        // The payment UUID goes into a URL path segment, so it is UTF-8 URL-encoded first.
        val urlEncodedTransactionId = URLEncoder.encode(cardPaymentPayload.cardPaymentUuid, Charsets.UTF_8.name())
        Log.refundsManager.d("App -> Backend [CheckRefundable:${cardPaymentPayload.cardPaymentUuid}]")
        networkModule.createNetworkClient(Service.Api, Scope.Refund).request(
            "resources/payment/card/refundable/$urlEncodedTransactionId",
            mapOf(),
            CheckRefundableResponseCallback(cardPaymentPayload, translations, callback)
        )
    }

    private fun onRefundFinished(current: RefundsManager.State.HasRefunds, id: UUID): RefundsManager.State {
        // An unknown id, or a refund that has already been moved, returns the current state
        // unchanged, so a repeated finish report has no effect.
        val refund = current.active.find { it.id == id } ?: return current
        // Detaching the observer stops any later state of this refund from dispatching another
        // RefundFinished.
        refund.state.removeObserver(refundObserver)
        // Only the most recently finished refund is kept
        return RefundsManager.State.HasRefunds(
            current.active - refund,
            current.finished.asSequence().drop(maxOf(0, current.finished.size)).plus(refund).toList())
    }

    /**
     * Only the terminal Completed and Failed states trigger an action; every other Refund state is
     * ignored.
     */
    private val refundObserver = object : StateObserver<Refund.State> {
        override fun onNext(state: Refund.State) {
            when (state) {
                is Refund.State.Completed -> action(RefundsManager.Action.Internal.RefundFinished(state.refundInfo.id))
                is Refund.State.Failed -> action(RefundsManager.Action.Internal.RefundFinished(state.refundInfo.id))
            }
        }
    }
}
