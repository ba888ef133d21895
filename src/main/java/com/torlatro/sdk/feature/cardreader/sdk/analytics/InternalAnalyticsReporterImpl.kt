/*
 * Turns card-reader SDK UI and payment events into analytics events: the public report(Event)
 * routes each event to an onX method, which calls one of four report overloads. Each overload
 * builds a JSONObject that always starts with the SDK version field, adds only the fields whose
 * arguments are non-null, and dispatches it as a Gdp.Event with domain, sub-domain, page and
 * action strings. Kotlin overload resolution picks the overload from the named arguments each onX
 * method passes, and default parameters fill in the domain and sub-domain. The class keeps no
 * state besides the injected Analytics, so calls have no required order.
 */
package com.torlatro.sdk.feature.cardreader.sdk.analytics

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.feature.cardreader.sdk.analytics.InternalAnalyticsReporter.Event
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.pairing.DirectPairData
import org.json.JSONObject

internal class InternalAnalyticsReporterImpl(val analytics: Analytics) : InternalAnalyticsReporter {

    /**
     * Forwards each event's payload to a matching onX method; those methods hold no state, so
     * events can be reported in any order.
     */
    override fun report(event: Event) {
        when (event) {
            is Event.ClickedBuyReader -> this.onClickedBuyReader()
            is Event.ViewedReaderList -> this.onViewedReaderList(event.states)
            is Event.ViewedReaderDetails -> this.onViewedReaderDetails(state = event.state)
            is Event.ViewedForgetPopup -> this.onViewedForgetPopup(state = event.state)
            is Event.ClickedForgetReader -> this.onClickedForgetReader(state = event.state)
            is Event.ErasedSignature -> this.onClickedEraseSignature(event.info, event.readerInfo)
            // These two branches compare by equality rather than by type, because these events
            // carry no fields to forward.
            Event.ClickedBuyReaderInHelpView -> this.onClickedBuyReaderInHelpView()
            Event.ClickedContactSupport -> this.onClickedContactSupport()
            is Event.ClickedCancelPaymentInPinEntrance -> this.onClickedCancelPaymentInPinEntrance(info = event.info)
            is Event.ViewedDirectPairPoweredOff -> this.onViewedDirectPairPoweredOff(data = event.directPairData)
            is Event.ViewedReaderAlreadyConnected -> this.onViewedReaderAlreadyConnected(data = event.directPairData)
            is Event.ClickedConnectNewReader -> this.onClickedConnectNewReader(data = event.directPairData)
            is Event.ClickedKeepCurrentReader -> this.onClickedKeepCurrentReader(data = event.directPairData)
            is Event.ViewedTippingSettings -> this.onViewedTippingSettings(isTippingOn = event.isTippingOn, model = event.readerModel)
            is Event.ClickedTippingSettingsReadMore -> this.onClickedTippingSettingsReadMore(isTippingOn = event.isTippingOn, model = event.readerModel)
            is Event.ActivateRefundTippingToggled -> this.onActivateRefundTippingToggled(isRefundTippingOn = event.isRefundTippingOn, model = event.readerModel)
            is Event.ViewedCustomTipScreen -> this.onViewedCustomTipScreen(model = event.readerModel)
            is Event.ViewedPredefinedTipScreen -> this.onViewedPredefinedTipScreen(model = event.readerModel)
            is Event.FailedEditTipValidation -> this.onFailedEditTipValidation(
                optionNumber = event.optionNumber,
                errorType = event.errorType,
                value = event.value,
                model = event.readerModel,
            )

            is Event.ClickedEditTipOptions -> this.onClickedEditTipOptions(model = event.readerModel)
            is Event.ClickedSelectedStyle -> this.onClickedSelectedStyle(
                style = event.style,
                model = event.readerModel
            )
        }
    }

    /**
     * The list size goes out as readersCount; an empty list still reports 0, since only a null
     * count is left out.
     */
    fun onViewedReaderList(states: List<CardReaderState>) {
        report(subDomain = SUB_DOMAIN_SETTINGS, page = PAGE_READER_LIST, action = ACTION_VIEWED_READER_LIST, integer = states.size)
    }

    fun onViewedReaderDetails(state: CardReaderState) {
        report(subDomain = SUB_DOMAIN_SETTINGS, page = PAGE_READER_DETAILS, action = ACTION_VIEWED_READER_DETAILS, state = state)
    }

    fun onViewedForgetPopup(state: CardReaderState) {
        report(subDomain = SUB_DOMAIN_SETTINGS, page = PAGE_FORGET_POPUP, action = ACTION_VIEWED_FORGET_POPUP, state = state)
    }

    fun onClickedForgetReader(state: CardReaderState) {
        report(subDomain = SUB_DOMAIN_SETTINGS, page = PAGE_FORGET_POPUP, action = ACTION_CLICKED_FORGET_POPUP, state = state)
    }

    /**
     * Goes to the transaction overload, which adds purchase and reader fields but no entry mode or
     * failure reason.
     */
    fun onClickedEraseSignature(info: TransactionInfo, readerInfo: SelectedReaderInfo) {
        report(domain = DOMAIN_PAYMENTS, subDomain = SUB_DOMAIN_CARD, page = PAGE_CARD, action = ACTION_ERASED_SIGNATURE, info = info, readerInfo = readerInfo)
    }

    fun onClickedBuyReader() {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_WIZARD, action = ACTION_CLICKED_BUY_READER)
    }

    fun onClickedBuyReaderInHelpView() {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_HELP_VIEW, action = ACTION_CLICKED_BUY_READER)
    }

    fun onClickedContactSupport() {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_HELP_VIEW, action = ACTION_CLICKED_CONTACT_SUPPORT)
    }

    fun onClickedCancelPaymentInPinEntrance(info: TransactionInfo) {
        // The literal reason is stored under the "reason" key, which tells an in-app PIN cancel
        // apart from other cancellations that use the same action.
        report(domain = DOMAIN_PAYMENTS, subDomain = SUB_DOMAIN_CARD, page = PAGE_BACKGROUND, action = ACTION_CANCELLED_BY_USER, info = info, reason = "PinCancelledInApp")
    }

    fun onViewedDirectPairPoweredOff(data: DirectPairData) {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_DIRECT_PAIR, action = ACTION_VIEWED_DIRECT_PAIR_POWER_OFF, data = data)
    }

    fun onViewedReaderAlreadyConnected(data: DirectPairData) {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_DIRECT_PAIR, action = ACTION_VIEWED_READER_ALREADY_CONNECTED, data = data)
    }

    fun onClickedConnectNewReader(data: DirectPairData) {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_DIRECT_PAIR, action = ACTION_CLICKED_CONNECT_NEW_READER, data = data)
    }

    fun onClickedKeepCurrentReader(data: DirectPairData) {
        report(subDomain = SUB_DOMAIN_PAIRING, page = PAGE_DIRECT_PAIR, action = ACTION_CLICKED_KEEP_CURRENT_READER, data = data)
    }

    /**
     * The tipping methods rely on the second overload's defaults, so they report under domain
     * Settings, sub-domain Tipping and page TippingSettings unless they pass another page.
     */
    fun onViewedTippingSettings(isTippingOn: Boolean, model: ReaderModel) {
        report(action = ACTION_VIEWED, isTippingOn = isTippingOn, readerType = model.identifierInDirectPair())
    }

    fun onClickedTippingSettingsReadMore(isTippingOn: Boolean, model: ReaderModel) {
        report(action = ACTION_CLICKED_READ_MORE_TIPPING, isTippingOn = isTippingOn, readerType = model.identifierInDirectPair())
    }

    fun onActivateRefundTippingToggled(isRefundTippingOn: Boolean, model: ReaderModel) {
        report(action = ACTION_ACTIVATED_REFUND_TIPPING, readerType = model.identifierInDirectPair(), isRefundTippingOn = isRefundTippingOn)
    }

    fun onViewedCustomTipScreen(model: ReaderModel) {
        // Same action as onViewedTippingSettings; only the page tells the two screens apart.
        report(page = PAGE_CUSTOM_TIP, action = ACTION_VIEWED, readerType = model.identifierInDirectPair())
    }

    fun onViewedPredefinedTipScreen(model: ReaderModel) {
        report(page = PAGE_PREDEFINED_TIP, action = ACTION_VIEWED, readerType = model.identifierInDirectPair())
    }

    fun onFailedEditTipValidation(optionNumber: Int, errorType: String, value: Int?, model: ReaderModel) {
        // The optionNumber and errorType arguments match only the fourth overload, since it is the
        // only one that declares them.
        report(page = PAGE_EDIT_PREDEFINED_TIP, action = ACTION_FAILED_EDIT_TIP_VALIDATION, optionNumber = optionNumber, errorType = errorType, value = value, readerType = model.identifierInDirectPair())
    }

    fun onClickedEditTipOptions(model: ReaderModel) {
        report(page = PAGE_PREDEFINED_TIP, action = ACTION_CLICKED_EDIT_PREDEFINED_OPTIONS, readerType = model.identifierInDirectPair())
    }

    fun onClickedSelectedStyle(style: String, model: ReaderModel) {
        report(action = ACTION_CLICKED_SELECTED_STYLE, style = style, readerType = model.identifierInDirectPair())
    }

    /**
     * Used for reader-list, details, forget-popup and pairing events; the domain defaults to
     * CardReader. If state and data are both given, the data block runs last, and its readerType
     * replaces the one taken from state because JSONObject.put overwrites an existing key.
     */
    fun report(domain: String = DOMAIN_CARD_READER, subDomain: String, page: String, action: String, state: CardReaderState? = null, integer: Int? = null, data: DirectPairData? = null) {
        val fields = JSONObject()
        fields.put(KEY_SDK_VERSION, "2.24.2")
        state?.let {
            // Reader type here depends on the reader's capabilities; the direct-pair block below
            // uses identifierInDirectPair instead.
            fields.put(KEY_READER_TYPE, it.info.model.identifier(it.info.capabilities))
            fields.put(KEY_SERIAL_NUMBER, it.info.serial)
            fields.put(KEY_CONNECTION_STATE, it.toConnectionStateDescription())
        }
        // Zero is kept here; only null leaves readersCount out.
        integer?.let { fields.put(KEY_READER_COUNT, it) }
        data?.let {
            fields.put(KEY_DIRECT_PAIR_TYPE, it.type.name)
            fields.put(KEY_READER_TYPE, it.model.identifierInDirectPair())
        }
        analytics.dispatch(Gdp.Event(domain, subDomain, page, action, fields))
    }

    /**
     * With a state and a readerType together, readerType is written last and overwrites the reader
     * type taken from the state.
     */
    fun report(domain: String = DOMAIN_SETTINGS, subDomain: String = SUB_DOMAIN_TIPPING, page: String = PAGE_TIPPING_SETTINGS, action: String, state: CardReaderState? = null, isTippingOn: Boolean? = null, type: String? = null, style: String? = null, readerType: String? = null, isRefundTippingOn: Boolean? = null) {
        val fields = JSONObject()
        fields.put(KEY_SDK_VERSION, "2.24.2")
        state?.let {
            fields.put(KEY_READER_TYPE, it.info.model.identifier(it.info.capabilities))
            fields.put(KEY_SERIAL_NUMBER, it.info.serial)
            fields.put(KEY_CONNECTION_STATE, it.toConnectionStateDescription())
        }
        isTippingOn?.let { fields.put(KEY_IS_TIPPING_ON, it) }
        isRefundTippingOn?.let { fields.put(KEY_IS_REFUND_TIPPING_ON, it) }
        type?.let { fields.put(KEY_TIPPING_TYPE, it) }
        style?.let { fields.put(KEY_TIPPING_STYLE, it) }
        // Each tipping caller fills this from the reader model via identifierInDirectPair.
        readerType?.let { fields.put(KEY_READER_TYPE, it) }
        analytics.dispatch(Gdp.Event(domain, subDomain, page, action, fields))
    }

    /**
     * Domain, sub-domain and page have no defaults here, so payment callers must name them
     * explicitly. The info argument must be given, so every payment event carries the purchase
     * fields.
     */
    fun report(domain: String, subDomain: String, page: String, action: String, info: TransactionInfo, readerInfo: SelectedReaderInfo? = null, mode: CardEntryMode? = null, reason: String? = null) {
        val fields = JSONObject()
        fields.put(KEY_SDK_VERSION, "2.24.2")
        // TransactionInfo is passed where PurchaseInfo is expected, so it must be a PurchaseInfo
        // subtype.
        fields.putPurchaseInfo(info)
        readerInfo?.let {
            // KEY_READER_IDENTIFIER and KEY_READER_SERIAL_NUMBER hold the same strings as the keys
            // the settings events use, so payment and settings events share readerType and
            // serialNumber fields.
            fields.putCardReaderInfo(it)
        }
        mode?.let {
            fields.put(KEY_PAYMENT_METHOD, it.toEntryDescription())
        }
        reason?.let {
            fields.put(KEY_FAILURE_REASON, it)
        }
        analytics.dispatch(Gdp.Event(domain, subDomain, page, action, fields))
    }

    fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put(KEY_PAYMENT_LOCAL_ID, info.id)
        // putOpt skips the key when the value is null, so a purchase without a reference id has no
        // reference field, while id and amount always go in.
        putOpt(KEY_PAYMENT_REFERENCE, info.reference.id)
        put(KEY_PAYMENT_AMOUNT, info.amount)
    }

    fun JSONObject.putCardReaderInfo(info: SelectedReaderInfo) {
        put(KEY_READER_IDENTIFIER, info.model.identifier(info.capabilities))
        put(KEY_READER_SOFTWARE_VERSION, info.software.softwareVersionName)
        put(KEY_READER_SERIAL_NUMBER, info.serial)
    }

    /**
     * The three states map to uppercase labels for connectionState; the when is an expression with
     * no else, so adding a new state subtype stops compilation until it gets a label here.
     */
    fun CardReaderState.toConnectionStateDescription() = when (this) {
        is CardReaderState.Connected -> "CONNECTED"
        is CardReaderState.Sleeping -> "SLEEPING"
        is CardReaderState.Disconnected -> "DISCONNECTED"
    }

    /**
     * Chip maps to "EMV" and Contactless to "CONTACTLESS_EMV", so the reported entryMode strings
     * differ from the enum names.
     */
    fun CardEntryMode.toEntryDescription() = when (this) {
        CardEntryMode.Chip -> ENTRY_MODE_EMV
        CardEntryMode.Magstripe -> ENTRY_MODE_MAGSTRIPE
        CardEntryMode.Contactless -> ENTRY_MODE_CONTACTLESS
    }

    /**
     * Used only for failed tip-option validation. Option number and error type are always written;
     * a null value, for example when no number could be read, leaves the value field out while the
     * event still records which option failed and why.
     */
    fun report(domain: String = DOMAIN_SETTINGS, subDomain: String = SUB_DOMAIN_TIPPING, page: String, action: String, optionNumber: Int, errorType: String, value: Int?, readerType: String?) {
        val fields = JSONObject()
        fields.put(KEY_SDK_VERSION, "2.24.2")
        fields.put(KEY_PREDEFINED_OPTION_NUMBER, optionNumber)
        fields.put(KEY_PREDEFINED_OPTION_ERROR_TYPE, errorType)
        value?.let { fields.put(KEY_PREDEFINED_OPTION_VALUE, it) }
        readerType?.let { fields.put(KEY_READER_TYPE, it) }
        analytics.dispatch(Gdp.Event(domain, subDomain, page, action, fields))
    }
}
