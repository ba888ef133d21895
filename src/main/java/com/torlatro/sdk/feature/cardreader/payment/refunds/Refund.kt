/*
 * Describes a refund as observable State changed through action. Start can come from any caller,
 * but Done and Fail are internal, so only this module can finish a refund. Every state keeps its
 * RefundInfo; Completed adds the backend's payload and Failed adds the reason.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import java.util.UUID

/**
 * One refund of a card payment, from its start to the backend's answer.
 */
interface Refund {
    val id: UUID
    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    abstract class State {
        abstract val refundInfo: RefundInfo

        class Initial(override val refundInfo: RefundInfo) : State()
        class Refunding(override val refundInfo: RefundInfo) : State()
        class Completed(override val refundInfo: RefundInfo, val payload: RefundPayload) : State()
        class Failed(override val refundInfo: RefundInfo, val reason: RefundFailureReason) : State()

        override fun toString(): String = javaClass.simpleName
    }

    sealed class Action {
        object Start : Action()
        internal class Done(val payload: RefundPayload) : Action()
        internal class Fail(val reason: RefundFailureReason) : Action()

        override fun toString(): String = javaClass.simpleName
    }
}
