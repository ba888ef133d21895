package com.zalsavel.payments.android.sdk.analytics

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.CardReaderState

/** @exclude */
internal interface InternalAnalyticsReporter {
    /**
     * Each Event becomes one dispatched analytics event; nothing is returned to the caller.
     */
    fun report(event: Event)

    /**
     * Sealed, so every subclass is listed here. A new subclass also needs a branch in
     * InternalAnalyticsReporterImpl.report, or it is never sent.
     */
    sealed class Event {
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
        class ViewedTippingSettings(val isTippingOn: Boolean): Event()
        class ActivateTippingToggled(val isTippingOn: Boolean): Event()
        class ActivateRefundTippingToggled(val isRefundTippingOn: Boolean): Event()
        class SelectedTippingType(val tippingType: String): Event()
        class ClickedTippingSettingsReadMore(val isTippingOn: Boolean): Event()
    }

    companion object {
        fun create(analytics: Analytics): InternalAnalyticsReporter =
            InternalAnalyticsReporterImpl(analytics)
    }
}
