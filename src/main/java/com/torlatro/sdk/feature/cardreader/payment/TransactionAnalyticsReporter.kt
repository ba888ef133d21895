package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

@Suppress("TooManyFunctions")
internal interface TransactionAnalyticsReporter {
    sealed class Event {

        class AbortTransactionResult(
            val clientSessionId: String, val abortStatus: Boolean
        ) : Event()

        class RecoverTransactionResult(
            val clientSessionId: String,
            val recoveryStatus: Boolean,
            val transactionStatus: String
        ) : Event()

        class FcCompletedDetachedFromReader(val info: PurchaseInfo) : Event()
        class TippingInProgressEvent(
            val tippingEvent: TippingEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo
        ) : Event()

        /**
         * readerInfo is nullable here, unlike in TippingInProgressEvent, so completion can be
         * reported without a selected reader.
         */
        class TippingCompletedTrackEvent(
            val gratuityStatus: GratuityManager.GratuityStatus,
            val tippingCompletedEvent: TippingCompletedEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo?
        ) : Event()
    }

    /**
     * The companion is itself the factory function, so callers build a reporter as
     * TransactionAnalyticsReporter(analytics, userConfigState, eventsLoop) and can receive it as a
     * plain function type.
     */
    companion object : (Analytics, State<UserConfig>, EventsLoop) -> TransactionAnalyticsReporter {
        override fun invoke(
            analytics: Analytics,
            userConfigState: State<UserConfig>,
            eventsLoop: EventsLoop,
        ): TransactionAnalyticsReporter =
            TransactionAnalyticsReporterImpl(analytics, userConfigState, eventsLoop)
    }

    /**
     * Receives both the previous and the current state, so reports can depend on the transition.
     */
    fun report(old: Transaction.State, new: Transaction.State)

    fun report(event: Event)
}
