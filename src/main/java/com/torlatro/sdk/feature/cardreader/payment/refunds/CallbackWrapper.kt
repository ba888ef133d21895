package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.commons.thread.EventsLoop

/**
 * Hands a result to [callback] on [eventsLoop], whatever thread it comes from.
 */
internal class CallbackWrapper<T, E>(
    private val eventsLoop: EventsLoop,
    private val callback: RefundsManager.Callback<T, E>
) : RefundsManager.Callback<T, E> {
    override fun onSuccess(payload: T) = eventsLoop.post { callback.onSuccess(payload) }

    override fun onFailure(reason: E) = eventsLoop.post { callback.onFailure(reason) }
}
