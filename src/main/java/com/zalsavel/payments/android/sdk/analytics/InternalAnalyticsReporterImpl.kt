/*
 * Turns internal UI and payment events into analytics dispatches. `report` picks a handler for
 * each event type. Each handler fixes a domain, subdomain, page and action, and calls one of three
 * builders (reader, tipping or transaction) to assemble a JSON payload. Every payload starts with
 * the same sdkVersionV2 entry and then adds only the optional fields that were supplied. The
 * payload is wrapped in a `Gdp.Event` and handed to the injected `Analytics`. No state is kept
 * between calls, so events can be reported in any order.
 */
package com.zalsavel.payments.android.sdk.analytics

import com.zalsavel.payments.android.analytics.Analytics
import com.zalsavel.payments.android.analytics.Gdp
import com.zalsavel.payments.android.payment.CardEntryMode
import com.zalsavel.payments.android.payment.PurchaseInfo
import com.zalsavel.payments.android.payment.SelectedReaderInfo
import com.zalsavel.payments.android.payment.TransactionInfo
import com.zalsavel.payments.android.readers.CardReaderState
import org.json.JSONObject

/**
 * Holds nothing but the analytics sink; each `report` call builds a fresh `JSONObject` and ends in
 * a single dispatch.
 */
internal class InternalAnalyticsReporterImpl(private val analytics: Analytics) : InternalAnalyticsReporter {
    /**
     * Dispatches on the event type and forwards only the fields each handler needs; for
     * `ViewedReaderList`, for instance, only the number of states ends up in the payload.
     */
    override fun report(event: InternalAnalyticsReporter.Event) {
        when (event) {
            is InternalAnalyticsReporter.Event.ActivateRefundTippingToggled -> onActivateRefundTippingToggled(
                event.isRefundTippingOn
            )
            is InternalAnalyticsReporter.Event.ClickedBuyReader -> onClickedBuyReader()
            is InternalAnalyticsReporter.Event.ViewedReaderList -> onViewedReaderList(event.states)
            is InternalAnalyticsReporter.Event.ViewedReaderDetails -> onViewedReaderDetails(event.state)
            is InternalAnalyticsReporter.Event.ViewedForgetPopup -> onViewedForgetPopup(event.state)
            is InternalAnalyticsReporter.Event.ClickedForgetReader -> onClickedForgetReader(event.state)
            is InternalAnalyticsReporter.Event.ErasedSignature -> onClickedEraseSignature(
                event.info,
                event.readerInfo
            )
            // These two events are matched without `is`, as single instances that carry no data,
            // and both are reported on the HelpView page of the Pairing subdomain.
            InternalAnalyticsReporter.Event.ClickedBuyReaderInHelpView -> onClickedBuyReaderInHelpView()
            InternalAnalyticsReporter.Event.ClickedContactSupport -> onClickedContactSupport()
            is InternalAnalyticsReporter.Event.ClickedCancelPaymentInPinEntrance -> onClickedCancelPaymentInPinEntrance(
                event.info
            )

            is InternalAnalyticsReporter.Event.ViewedTippingSettings -> onViewedTippingSettings(
                event.isTippingOn
            )

            is InternalAnalyticsReporter.Event.ActivateTippingToggled -> onActivateTippingToggled(
                event.isTippingOn
            )

            is InternalAnalyticsReporter.Event.SelectedTippingType -> onSelectedTippingType(
                event.tippingType
            )

            is InternalAnalyticsReporter.Event.ClickedTippingSettingsReadMore -> onClickedTippingSettingsReadMore(
                event.isTippingOn
            )
        }
    }

    /**
     * Tipping handlers rely on reportTipping's defaults for Settings/Tipping/TippingSettings and
     * set just one optional flag; a refund toggle to true sends isRefundTippingOn=true and no
     * isTippingOn key.
     */
    private fun onActivateRefundTippingToggled(isRefundTippingOn: Boolean) = reportTipping(
        action = ACTION_ACTIVATED_REFUND_TIPPING,
        isRefundTippingOn = isRefundTippingOn)

    private fun onActivateTippingToggled(isTippingOn: Boolean) =
        reportTipping(
            action = ACTION_ACTIVATED_TIPPING,
            isTippingOn = isTippingOn)

    /**
     * Uses the same action as the help-view variant below; only the page (Wizard versus HelpView)
     * tells the two buy-reader clicks apart.
     */
    private fun onClickedBuyReader() =
        reportReader(
            subdomain = SUB_DOMAIN_PAIRING,
            page = PAGE_WIZARD,
            action = ACTION_CLICKED_BUY_READER
        )

    private fun onClickedBuyReaderInHelpView() =
        reportReader(
            subdomain = SUB_DOMAIN_PAIRING,
            page = PAGE_HELP_VIEW,
            action = ACTION_CLICKED_BUY_READER
        )

    /**
     * Reported as a user cancellation under Payments/Card/Background, with a fixed reason string
     * under the reason key and no reader or entry-mode fields.
     */
    private fun onClickedCancelPaymentInPinEntrance(info: TransactionInfo) =
        reportTransaction(
            domain = DOMAIN_PAYMENTS,
            subdomain = SUB_DOMAIN_CARD,
            page = PAGE_BACKGROUND,
            action = ACTION_CANCELLED_BY_USER,
            transactionInfo = info,
            reason = "PinCancelledInApp"
        )

    private fun onClickedContactSupport() =
        reportReader(
            subdomain = SUB_DOMAIN_PAIRING,
            page = PAGE_HELP_VIEW,
            action = ACTION_CLICKED_CONTACT_SUPPORT
        )

    /**
     * Arguments are positional: the sixth is the reader info, so the payload gets readerType,
     * readerVersion and serialNumber next to the purchase fields.
     */
    private fun onClickedEraseSignature(info: TransactionInfo, readerInfo: SelectedReaderInfo) =
        reportTransaction(DOMAIN_PAYMENTS, SUB_DOMAIN_CARD, PAGE_CARD, ACTION_ERASED_SIGNATURE, info, readerInfo)

    /**
     * Shares the ForgetPopup page with `onViewedForgetPopup`; the action constant used here holds
     * the text ClickedForgetReader.
     */
    private fun onClickedForgetReader(state: CardReaderState) =
        reportReader(subdomain = SUB_DOMAIN_SETTINGS, page = PAGE_FORGET_POPUP, action = ACTION_CLICKED_FORGET_POPUP, state = state)

    private fun onClickedTippingSettingsReadMore(isTippingOn: Boolean) =
        reportTipping(
            action = ACTION_CLICKED_READ_MORE_TIPPING,
            isTippingOn = isTippingOn)

    private fun onSelectedTippingType(type: String) =
        reportTipping(
            action = ACTION_SELECTED_TYPE_TIPPING,
            tippingType = type)

    private fun onViewedForgetPopup(state: CardReaderState) =
        reportReader(subdomain = SUB_DOMAIN_SETTINGS, page = PAGE_FORGET_POPUP, action = ACTION_VIEWED_FORGET_POPUP, state = state)

    private fun onViewedReaderDetails(state: CardReaderState) =
        reportReader(subdomain = SUB_DOMAIN_SETTINGS, page = PAGE_READER_DETAILS, action = ACTION_VIEWED_READER_DETAILS, state = state)

    /**
     * Only the list size is sent, under readersCount; three states give readersCount=3, and no
     * per-reader fields are added because no state is passed.
     */
    private fun onViewedReaderList(states: List<CardReaderState>) =
        reportReader(subdomain = SUB_DOMAIN_SETTINGS, page = PAGE_READER_LIST, action = ACTION_VIEWED_READER_LIST, readerCount = states.size)

    private fun onViewedTippingSettings(isTippingOn: Boolean) =
        reportTipping(
            action = ACTION_VIEWED_TIPPING,
            isTippingOn = isTippingOn)

    /**
     * Used only by `reportTransaction`; `reportReader` writes the same readerType and serialNumber
     * keys, but takes them from a `CardReaderState`.
     */
    private fun JSONObject.putCardReaderInfo(info: SelectedReaderInfo) {
        put(KEY_READER_TYPE, info.model.identifier(info.capabilities))
        put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
        put(KEY_READER_SERIAL_NUMBER, info.serial)
    }

    private fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put(KEY_PAYMENT_LOCAL_ID, info.id)
        // `putOpt` leaves the reference key out when the id is null, whereas the local id and
        // amount are always written.
        putOpt(KEY_PAYMENT_REFERENCE, info.reference.id)
        put(KEY_PAYMENT_AMOUNT, info.amount)
    }

    /**
     * This is a `when` expression with no else branch, so each `CardReaderState` subtype needs a
     * branch here for the code to compile.
     */
    private fun CardReaderState.toConnectionStateDescription(): String =
        when (this) {
            is CardReaderState.Disconnected -> "DISCONNECTED"
            is CardReaderState.Sleeping -> "SLEEPING"
            is CardReaderState.Connected -> "CONNECTED"
        }

    /**
     * Chip is reported as EMV and contactless as CONTACTLESS_EMV.
     */
    private fun CardEntryMode.toEntryDescription(): String =
        when(this) {
            CardEntryMode.Chip -> ENTRY_MODE_EMV
            CardEntryMode.Magstripe -> ENTRY_MODE_MAGSTRIPE
            CardEntryMode.Contactless -> ENTRY_MODE_CONTACTLESS
        }

    /**
     * The domain defaults to CardReader, and both state and readerCount are optional, so one
     * builder serves the list, details, popup and pairing events.
     */
    private fun reportReader(
        domain: String = DOMAIN_CARD_READER,
        subdomain: String,
        page: String,
        action: String,
        state: CardReaderState? = null,
        readerCount: Int? = null
    ) {
        val json = JSONObject()
        json.put(KEY_SDK_VERSION, "1.36.8")
        // Reader type, serial and connection label are added only when a state is given; pairing
        // events pass none and carry just the version entry.
        state?.let {
            json.put(KEY_READER_IDENTIFIER, state.info.model.identifier(state.info.capabilities))
            json.put(KEY_READER_SERIAL_NUMBER, state.info.serial)
            json.put(KEY_CONNECTION_STATE, state.toConnectionStateDescription())
        }
        readerCount?.let { json.put(KEY_READER_COUNT, it) }
        // Every builder ends with one dispatch that carries the four labels and the payload built
        // above.
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }

    /**
     * The defaults place every tipping event under Settings/Tipping/TippingSettings, and each null
     * optional argument is skipped, so the payload lists only what the caller set.
     */
    private fun reportTipping(
        domain: String = DOMAIN_SETTINGS,
        subdomain: String = SUB_DOMAIN_TIPPING,
        page: String = PAGE_TIPPING_SETTINGS,
        action: String,
        state: CardReaderState? = null,
        isTippingOn: Boolean? = null,
        tippingType: String? = null,
        isRefundTippingOn: Boolean? = null,
    ) {
        val json = JSONObject()
        json.put(KEY_SDK_VERSION, "1.36.8")
        state?.let {
            json.put(KEY_READER_IDENTIFIER, state.info.model.identifier(state.info.capabilities))
            json.put(KEY_READER_SERIAL_NUMBER, state.info.serial)
            json.put(KEY_CONNECTION_STATE, state.toConnectionStateDescription())
        }
        isTippingOn?.let { json.put(KEY_IS_TIPPING_ON, it) }
        isRefundTippingOn?.let { json.put(KEY_IS_REFUND_TIPPING_ON, it) }
        tippingType?.let { json.put(KEY_TIPPING_TYPE, it) }
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }

    /**
     * Purchase fields are always written, while reader info, entry mode and reason are each added
     * only when they are non-null.
     */
    private fun reportTransaction(
        domain: String,
        subdomain: String,
        page: String,
        action: String,
        transactionInfo: TransactionInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        entryMode: CardEntryMode? = null,
        reason: String? = null
    ) {
        val json = JSONObject()
        json.put(KEY_SDK_VERSION, "1.36.8")
        json.putPurchaseInfo(transactionInfo)
        cardReaderInfo?.let { json.putCardReaderInfo(it) }
        entryMode?.let { json.put(KEY_PAYMENT_METHOD, it.toEntryDescription()) }
        reason?.let { json.put(KEY_FAILURE_REASON, reason) }
        analytics.dispatch(Gdp.Event(domain, subdomain, page, action, json))
    }
}
