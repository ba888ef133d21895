/*
 * Defines the card reader feature's internal analytics events and how they are sent. A caller
 * builds one Event, which usually carries the reader state, transaction, direct pairing data or
 * reader model it concerns, and passes it to report. The companion's create returns a reporter
 * bound to a given Analytics instance.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData

/** @exclude */
interface InternalAnalyticsReporter {
    /**
     * Each Event becomes one dispatched analytics event; nothing is returned to the caller.
     */
    fun report(event: Event)

    /**
     * Sealed, so every subclass is listed here. A new subclass also needs a branch in
     * InternalAnalyticsReporterImpl.report, or it is never sent.
     */
    sealed class Event {
        // Events with no payload are singleton objects, so the same instance is reused each time
        // they are reported.
        object ClickedBuyReader: Event()
        // Only the size of this list ends up in the payload, not the individual states.
        class ViewedReaderList(val states: List<CardReaderState>): Event()
        class ViewedReaderDetails(val state: CardReaderState): Event()
        class ViewedForgetPopup(val state: CardReaderState): Event()
        class ClickedForgetReader(val state: CardReaderState): Event()
        class ErasedSignature(val info: TransactionInfo, val readerInfo: SelectedReaderInfo): Event()
        object ClickedContactSupport: Event()
        object ClickedBuyReaderInHelpView: Event()
        class ClickedCancelPaymentInPinEntrance(val info: TransactionInfo): Event()
        // The four direct-pairing events share the DirectPairData type, so each carries the same
        // kind of pairing context.
        class ViewedDirectPairPoweredOff(val directPairData: DirectPairData): Event()
        class ViewedReaderAlreadyConnected(val directPairData: DirectPairData): Event()
        class ClickedConnectNewReader(val directPairData: DirectPairData): Event()
        class ClickedKeepCurrentReader(val directPairData: DirectPairData): Event()
        // Every tipping event carries a ReaderModel, and the Boolean ones record the toggle state
        // passed in when the event is built.
        class ViewedTippingSettings(val isTippingOn: Boolean, val readerModel: ReaderModel): Event()
        class ActivateRefundTippingToggled(val isRefundTippingOn: Boolean, val readerModel: ReaderModel): Event()
        class ClickedTippingSettingsReadMore(val isTippingOn: Boolean, val readerModel: ReaderModel): Event()
        class ViewedCustomTipScreen(val readerModel: ReaderModel): Event()
        class ViewedPredefinedTipScreen(val readerModel: ReaderModel): Event()
        // value is nullable, so this event can be built without a tip amount; errorType, like
        // style below, is a free string not checked against any set here.
        class FailedEditTipValidation(val optionNumber: Int, val errorType: String, val value: Int?, val readerModel: ReaderModel): Event()
        class ClickedEditTipOptions(val readerModel: ReaderModel): Event()
        class ClickedSelectedStyle(val style: String, val readerModel: ReaderModel): Event()
    }

    companion object {
        /**
         * Returns the implementation typed as the interface, so callers depend only on report.
         */
        fun create(analytics: Analytics): InternalAnalyticsReporter =
            InternalAnalyticsReporterImpl(analytics)
    }
}
