/*
 * Public entry point for refunds. Callers read an observable state of active and finished refunds,
 * dispatch actions to schedule refunds, and look up a card payment by reference, with the result
 * reported through a success/failure Callback. create wires in the implementation with a factory
 * that builds one RefundImpl per RefundInfo, sharing the network module, translations, app,
 * platform and location info.
 */
package com.torlatro.sdk.feature.cardreader.payment.refunds

import com.torlatro.sdk.core.auth.MerchantConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.os.LocationInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.util.UUID

public interface RefundsManager {

    /**
     * T is the success payload and E the failure reason; retrieveCardPayment uses
     * CardPaymentPayload and RetrieveCardPaymentFailureReason.
     */
    public interface Callback<T, E> {
        public fun onSuccess(payload: T)
        public fun onFailure(reason: E)
    }

    public val state: com.torlatro.sdk.commons.state.State<State>

    public fun retrieveCardPayment(referenceId: String, callback: Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason>)

    public fun action(action: Action)

    public sealed class State {
        public object Empty : State() {
            override fun toString() = "Empty"
        }

        // active holds refunds still running, and finished holds those that reported completion or
        // failure. toString leaves out both lists, so state-transition logs show only the kind of
        // state.
        public class HasRefunds(public val active: List<Refund>, public val finished: List<Refund>) : State() {
            override fun toString() = "HasRefunds"
        }
    }

    public sealed class Action {
        public class ScheduleRefund(public val refundInfo: RefundInfo) : Action() {
            /**
             * Includes the refund's reference id, so log lines for scheduling can be matched to a
             * payment.
             */
            override fun toString() = "ScheduleRefund[${refundInfo.reference.id}]"
        }

        /**
         * Dispatched by the manager itself when a refund ends; internal visibility keeps these
         * actions out of reach of code outside the module.
         */
        internal sealed class Internal : Action() {
            internal class RefundFinished(val id: UUID) : Internal()
        }
    }

    companion object {
        fun create(merchantConfig: MerchantConfig,
                   networkModule: NetworkModule,
                   appInfo: AppInfo,
                   locationInfo: LocationInfo,
                   translations: Translations): RefundsManager =
            RefundsManagerImpl(
                merchantConfig,
                networkModule,
                translations,
                { refundInfo ->
                    RefundImpl(
                        networkModule,
                        translations,
                        refundInfo,
                        appInfo,
                        Platform.info,
                        locationInfo
                    )
                }
            )
    }

}
