package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.HealthMonitorException
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Authorizing
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.BluetoothDisabled
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Canceling
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.CardPresented
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Completed
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.Failed
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.LoadingPaymentInfo
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.NoReaderAvailable
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.PinEntrance
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.PresentCard
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.ReaderRebooting
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.ReaderUpdating
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.RemoveCard
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.RequireSignature
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.ReservingReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.SelectInstallment
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.SelectingGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.SelectingInstallment
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.UpdateFailed
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.UploadingSignature
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WaitingForGratuity
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WaitingReaderConnected
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WaitingReaderTurnedOn
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WakingUpReader
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State.WrongGratuityValue
import com.torlatro.sdk.feature.cardreader.readers.core.extensions.toAnalyticsConnectionType
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import org.json.JSONObject

/**
 * Turns transaction state transitions and explicit events into Gdp analytics events. Every event
 * is tagged with the same sdkVersionV2 value.
 */
internal class TransactionAnalyticsReporterImpl(
    private val analytics: Analytics,
    userConfigState: State<UserConfig>,
    eventsLoop: EventsLoop
) : TransactionAnalyticsReporter {

    /**
     * Stays null until the observer first delivers a value on eventsLoop. Readers must treat null
     * as "no config known".
     */
    private var userConfig: UserConfig? = null

    private val userConfigObserver: StateObserver<UserConfig> = object : StateObserver<UserConfig> {
        override fun onNext(state: UserConfig) {
            userConfig = state
        }
    }

    init {
        // The observer is registered during construction, so the config is filled in
        // asynchronously on eventsLoop rather than before the first report.
        userConfigState.addObserver(userConfigObserver, eventsLoop)
    }

    /**
     * Only "ViewedPaymentStarting" is guarded by this set, and nothing here clears it. That event
     * is therefore sent at most once for the lifetime of this reporter, even if the flow later
     * re-enters LoadingPaymentInfo.
     */
    private val reportedSet = mutableSetOf<String>()

    /**
     * Each optional argument adds its keys only when non-null, so callers pass just what applies
     * to the event.
     */
    private fun dispatch(
        page: String,
        action: String,
        transactionInfo: PurchaseInfo,
        cardReaderInfo: SelectedReaderInfo? = null,
        approvedPayload: TransactionApprovedPayload? = null,
        failureReason: TransactionFailureReason? = null,
        entryMode: CardEntryMode? = null,
        updateError: UpdateReaderError? = null,
        installment: InstallmentOption? = null,
        gratuityError: GratuityValueError? = null,
        tippingAmount: Long? = null,
        tippingType: GratuityRequestType? = null,
        tippingIsFromPreset: Boolean? = null,
        totalAmount: Long? = null,
        canBypass: Boolean? = null,
        cvm: String? = null,
        error: String? = null,
        connectionType: String? = null
    ) {
        val eventVariables = JSONObject()
        eventVariables.put("sdkVersionV2", "2.24.2")
        eventVariables.putPurchaseInfo(transactionInfo)
        if (tippingAmount != null) {
            eventVariables.put("tippingAmount", tippingAmount)
        }
        if (tippingType != null) {
            // Maps the tipping request style to the fixed labels used in analytics.
            val tippingTypeString = when (tippingType) {
                is GratuityRequestType.Percent -> "PERCENTAGE"
                is GratuityRequestType.Extra -> "EXTRA_AMOUNT"
                is GratuityRequestType.Total -> "TOTAL_AMOUNT"
            }
            eventVariables.put("tippingType", tippingTypeString)
            if (tippingType is GratuityRequestType.Percent) {
                // zip stops at the shorter of the preset keys and the options, so surplus options
                // or keys are silently dropped. With 3 keys and 4 options, only the first three
                // are sent.
                KEYS_TIPPING_PERCENT_PRESET.asSequence().zip(tippingType.options.asSequence())
                    .forEach { (key, value) ->
                        eventVariables.put(key, value)
                        // The preset key is chosen by exact equality between tippingAmount and the
                        // option value as a Long. If two options hold the same value, the later
                        // key overwrites the earlier one.
                        if (tippingIsFromPreset == true) {
                            if (tippingAmount != null && tippingAmount == value.toLong()) {
                                eventVariables.put("selectedTippingOption", key)
                            }
                        }
                    }
                // A non-preset tip is "no_tip" only for exactly 0L. Any other amount, including a
                // null tippingAmount, is reported as "custom_tip".
                if (tippingIsFromPreset == false) {
                    if (tippingAmount != null && tippingAmount == 0L) {
                        eventVariables.put("selectedTippingOption", "no_tip")
                    } else {
                        eventVariables.put(
                            "selectedTippingOption", "custom_tip"
                        )
                    }
                }
            }
        }
        // Sent as a boolean whenever known, independent of tippingType.
        if (tippingIsFromPreset != null) {
            eventVariables.put("tippingPreset", tippingIsFromPreset)
        }
        if (totalAmount != null) {
            eventVariables.putTotalAmount(totalAmount)
        }
        if (cardReaderInfo != null) {
            eventVariables.putCardReaderInfo(cardReaderInfo)
        }
        if (approvedPayload != null) {
            eventVariables.put("paymentUuid", approvedPayload.cardPaymentUUID)
        }
        if (entryMode != null) {
            eventVariables.put("entryMode", entryMode.toEntryDescription())
        }
        if (failureReason != null) {
            eventVariables.put("reason", failureReason.toReasonDescription())
        }
        // "error" is written by updateError, gratuityError and error in that order, and
        // JSONObject.put overwrites. If several are passed, the plain error string wins, then
        // gratuityError, then updateError.
        if (updateError != null) {
            eventVariables.put("error", updateError.toDescription())
        }
        if (installment != null) {
            // The installment option adds both its card type and its installment count.
            eventVariables.put("type", installment.cardType.toDescription())
            eventVariables.put("installments", installment.installments)
        }
        if (gratuityError != null) {
            eventVariables.put("error", gratuityError.toErrorDescription())
        }
        if (canBypass != null) {
            eventVariables.put("canBypass", canBypass)
        }
        if (cvm != null) {
            eventVariables.put("cvm", cvm)
        }
        if (error != null) {
            eventVariables.put("error", error)
        }
        if (connectionType != null) {
            eventVariables.put("readerConnectionType", connectionType)
        }
        analytics.dispatch(
            Gdp.Event(
                domain = "Payments",
                subdomain = "Card",
                page = page,
                action = action,
                eventVariables = eventVariables
            )
        )
    }

    private fun onAbortTransactionResult(clientSessionId: String, abortStatus: Boolean) {
        report(
            action = "TransactionAbortResult",
            clientSessionId = clientSessionId,
            abortStatus = abortStatus
        )
    }

    /**
     * Carries only purchase data under the Reader page, with no reader details.
     */
    private fun onFcCompletedDetachedFromReader(
        info: PurchaseInfo
    ) {
        val eventVariables = JSONObject()
        eventVariables.put("sdkVersionV2", "2.24.2")
        eventVariables.putPurchaseInfo(info)
        analytics.dispatch(
            Gdp.Event(
                domain = "Payments",
                subdomain = "Card",
                page = "Reader",
                action = "FcCompletedDetachedFromReader",
                eventVariables = eventVariables
            )
        )
    }

    private fun onRecoverTransactionResult(
        clientSessionId: String,
        recoveryStatus: Boolean,
        transactionStatus: String?
    ) {
        report(
            action = "TransactionRecoveryResult",
            clientSessionId = clientSessionId,
            recoveryStatus = recoveryStatus,
            transactionStatus = transactionStatus
        )
    }

    /**
     * readerType is derived from both the reader model and its capabilities.
     */
    private fun JSONObject.putCardReaderInfo(
        selectedReaderInfo: SelectedReaderInfo
    ) {
        put(
            "readerType",
            selectedReaderInfo.model.identifier(selectedReaderInfo.capabilities)
        )
        put("readerVersion", selectedReaderInfo.software.softwareVersionName)
        put("serialNumber", selectedReaderInfo.serial)
    }

    private fun JSONObject.putPurchaseInfo(info: PurchaseInfo) {
        put("paymentSessionId", info.id)
        // putOpt skips the key when the reference id is null, so "reference" may be absent.
        putOpt("reference", info.reference.id)
        put("amount", info.amount)
    }

    private fun JSONObject.putTotalAmount(
        info: Long
    ) {
        put("totalAmount", info)
    }

    /**
     * Always sent under the ReaderGratuity subdomain, with the status name and every field of the
     * completed event.
     */
    fun onTippingCompletedEvent(
        gratuityStatus: GratuityManager.GratuityStatus,
        tippingCompletedEvent: TippingCompletedEvent,
        transactionInfo: PurchaseInfo,
        readerInfo: SelectedReaderInfo?
    ) {
        val eventVariables = JSONObject()
        eventVariables.put("sdkVersionV2", "2.24.2")
        eventVariables.putPurchaseInfo(transactionInfo)
        readerInfo?.let { eventVariables.putCardReaderInfo(it) }
        eventVariables.put("tippingStatus", gratuityStatus.name)
        eventVariables.put("tippingMethod", tippingCompletedEvent.method)
        eventVariables.put("tippingScreen", tippingCompletedEvent.screen)
        eventVariables.put("tippingStyle", tippingCompletedEvent.style)
        eventVariables.put("tippingOptionNumber", tippingCompletedEvent.optionNumber)
        eventVariables.put("tippingAmount", tippingCompletedEvent.gratuityAmount)
        val event = Gdp.Event(
            domain = "Payments",
            subdomain = "ReaderGratuity",
            page = "Gratuity",
            action = "CompletedGratuitySelection",
            eventVariables = eventVariables
        )
        analytics.dispatch(event)
    }

    /**
     * The action name comes from the event subtype, and each subtype adds only its own fields.
     */
    fun onTippingEvent(tippingEvent: TippingEvent, transactionInfo: PurchaseInfo, readerInfo: SelectedReaderInfo) {
        val eventVariables = JSONObject()
        eventVariables.put("sdkVersionV2", "2.24.2")
        eventVariables.putPurchaseInfo(transactionInfo)
        eventVariables.putCardReaderInfo(readerInfo)
        val event = when (tippingEvent) {
            is TippingEvent.AddTipClicked -> {
                eventVariables.put("tippingMethod", tippingEvent.method)
                "SelectedAddTip"
            }

            is TippingEvent.AmountError -> {
                eventVariables.put("tippingStyle", tippingEvent.style)
                eventVariables.put("tippingError", tippingEvent.error)
                "TippingAmountError"
            }

            TippingEvent.CustomTipClicked -> {
                "SelectedCustomTip"
            }

            is TippingEvent.ExtraAmountStyleChanged -> {
                eventVariables.put("tippingStyle", tippingEvent.style)
                "ChangedCustomTipStyle"
            }

            is TippingEvent.GoBackClicked -> {
                eventVariables.put("tippingScreen", tippingEvent.screen)
                eventVariables.put("tippingStyle", tippingEvent.style)
                "ClickedGoBack"
            }

            is TippingEvent.PayWithError -> {
                eventVariables.put("tippingStyle", tippingEvent.style)
                eventVariables.put("tippingError", tippingEvent.error)
                "PayWithError"
            }

            is TippingEvent.TipCleared -> {
                eventVariables.put("tippingScreen", tippingEvent.screen)
                eventVariables.put("tippingStyle", tippingEvent.style)
                "ClearedCustomTip"
            }

            TippingEvent.Unknown -> "Unknown"
        }
        // TippingEvent.Unknown is mapped to a sentinel and never dispatched.
        if (event != "Unknown") {
            val gdpEvent = Gdp.Event(
                domain = "Payments",
                subdomain = "ReaderGratuity",
                page = "Gratuity",
                action = event,
                eventVariables = eventVariables
            )
            analytics.dispatch(gdpEvent)
        }
    }

    /**
     * Compares the previous and new state, and can send several events for one transition.
     */
    override fun report(old: Transaction.State, state: Transaction.State) {
        if (old !is LoadingPaymentInfo && state is LoadingPaymentInfo) {
            if (reportedSet.add("ViewedPaymentStarting")) {
                dispatch(
                    "Card",
                    "ViewedPaymentStarting",
                    state.info,
                )
            }
        }

        if (old !is WaitingReaderConnected && state is WaitingReaderConnected) {
            dispatch(
                "Background",
                "ViewedConnectingToReader",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                connectionType = state.reader.toAnalyticsConnectionType()
            )
        }

        if (old !is WaitingReaderTurnedOn && state is WaitingReaderTurnedOn) {
            dispatch(
                "Background",
                "ViewedPowerOnReader",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
            )
        }

        if (old !is NoReaderAvailable && state is NoReaderAvailable) {
            dispatch(
                "Card",
                "ViewedConnectReader",
                transactionInfo = state.info,
            )
        }

        if (old !is ReaderUpdating && state is ReaderUpdating) {
            dispatch(
                "Reader",
                "ViewedReaderUpdating",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
            )
        }

        if (old !is ReaderRebooting && state is ReaderRebooting) {
            dispatch(
                "Reader",
                "ViewedReaderRebooting",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
            )
        }

        if (old !is UpdateFailed && state is UpdateFailed) {
            dispatch(
                "Reader",
                "ViewedReaderUpdateFailed",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                updateError = state.error,
            )
        }

        if (old !is ReservingReader && state is ReservingReader) {
            dispatch(
                "Card",
                "ViewedInitializingTransaction",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                connectionType = state.reader.toAnalyticsConnectionType()
            )
        }

        if (old !is WakingUpReader && state is WakingUpReader) {
            dispatch(
                "Background",
                "StartedWakingUpReader",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
            )
        }

        // Each "old !is X && state is X" check fires only when entering X. Repeated updates within
        // the same state send nothing.
        val oldSelectInstallment = old is SelectInstallment
        if (!oldSelectInstallment && state is SelectInstallment) {
            dispatch(
                "Background",
                "ViewedInstallments",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
            )
        }

        // Moving from SelectInstallment to SelectingInstallment is what counts as the installment
        // click.
        if (oldSelectInstallment && state is SelectingInstallment) {
            dispatch(
                "Background",
                "ClickedInstallments",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                installment = state.option
            )
        }

        // Returning from WrongGratuityValue, or staying in WaitingForGratuity, does not repeat
        // ViewedRequestGratuity. Only a fresh entry is reported.
        if (state is WaitingForGratuity) {
            if (old !is WrongGratuityValue && old !is WaitingForGratuity) {
                dispatch(
                    "Reader",
                    "ViewedRequestGratuity",
                    transactionInfo = state.info,
                    cardReaderInfo = state.readerInfo,
                    tippingType = state.mode
                )
            }
        }

        if (old is WaitingForGratuity && state is WrongGratuityValue) {
            dispatch(
                "Reader",
                "ViewedRequestGratuityError",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                gratuityError = state.error,
                tippingType = state.mode,
                totalAmount = state.error.totalAmount
            )
        }

        val oldPresentCard = old is PresentCard
        if (!oldPresentCard && state is PresentCard) {
            // The gratuity config is matched by reader model, and null entries are skipped via the
            // safe call. If no config matches, tipping counts as disabled.
            val config = state.info.paymentConfiguration.gratuityConfigs.firstOrNull {
                it?.readerModel == state.readerInfo.model
            }
            val tippingEnabled = config?.isEnabled ?: false
            val gratuityInfo = state.info.gratuity
            // When tipping is disabled, both tipping fields stay null and are left out of the
            // event. When it is enabled but no gratuity value is set, the amount is reported as 0.
            val tippingAmount = if (!tippingEnabled) null
                else if (gratuityInfo is GratuityInfo.Value) gratuityInfo.amount else 0L
            val tippingType = if (!tippingEnabled) null else config?.apiStyle
            dispatch(
                "Card",
                "ViewedPresentCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                tippingAmount = tippingAmount,
                tippingType = tippingType
            )
        }

        // PresentedCard has three entry paths: entering CardPresented, or going from PresentCard
        // straight to Authorizing or PinEntrance. Each transition matches at most one path, so the
        // event is sent once per transition.
        if (old !is CardPresented && state is CardPresented) {
            dispatch(
                "Reader",
                "PresentedCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode
            )
        }

        if (oldPresentCard && state is Authorizing) {
            dispatch(
                "Reader",
                "PresentedCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode
            )
        }

        if (oldPresentCard && state is PinEntrance) {
            dispatch(
                "Reader",
                "PresentedCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode
            )
        }

        val oldPinEntrance = old is PinEntrance
        if (!oldPinEntrance && state is PinEntrance) {
            dispatch(
                "Card",
                "ViewedPinEntry",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
                canBypass = state.canSkipPin
            )
        }

        if (oldPinEntrance && state is PinEntrance) {
            // A single step up in digits sends one ClickedPinDigit, however many digits were
            // added. A drop that does not reach zero sends neither this event nor ClickedPinClear.
            if (state.digits > old.digits) {
                dispatch(
                    "Reader",
                    "ClickedPinDigit",
                    transactionInfo = state.info,
                    cardReaderInfo = state.readerInfo,
                    entryMode = state.cardEntryMode
                )
            }
        }

        if (oldPinEntrance && state is PinEntrance) {
            // A clear is a drop from a positive count to exactly 0. Going from 3 digits to 1 is
            // not reported.
            if (state.digits == 0 && old.digits > 0) {
                dispatch(
                    "Reader",
                    "ClickedPinClear",
                    transactionInfo = state.info,
                    cardReaderInfo = state.readerInfo,
                    entryMode = state.cardEntryMode
                )
            }
        }

        // Any exit from PinEntrance counts as a confirm, whatever the next state is. The old
        // state's fields are used because the new state need not carry them.
        if (oldPinEntrance && state !is PinEntrance) {
            dispatch(
                "Reader",
                "ClickedPinConfirm",
                transactionInfo = old.info,
                cardReaderInfo = old.readerInfo,
                entryMode = old.cardEntryMode
            )
        }

        val oldAuthorizing = old is Authorizing
        if (!oldAuthorizing && state is Authorizing) {
            dispatch(
                "Card",
                "ViewedAuthorzing",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
                cvm = state.info.cvm.toString(),
            )
        }

        val oldRequireSignature = old is RequireSignature
        if (!oldRequireSignature && state is RequireSignature) {
            dispatch(
                "Card",
                "ViewedSignature",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
            )
        }

        // Both events are sent for one transition, confirm first, then the upload start.
        if (oldRequireSignature && state is UploadingSignature) {
            dispatch(
                "Card",
                "ClickedConfirmSignature",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
            )
            dispatch(
                "Background",
                "StartedUploadingSignature",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
            )
        }

        if (oldRequireSignature && state is Canceling) {
            dispatch(
                "Card",
                "CancelledSignature",
                transactionInfo = old.info,
                cardReaderInfo = old.readerInfo,
                entryMode = old.cardEntryMode,
            )
        }

        // Going from Authorizing to RequireSignature is reported as a PIN bypass, with canBypass
        // forced to true.
        if (oldAuthorizing && state is RequireSignature) {
            dispatch(
                "Card",
                "BypassedPin",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
                canBypass = true,
            )
        }

        val oldRemoveCard = old is RemoveCard
        if (!oldRemoveCard && state is RemoveCard) {
            dispatch(
                "Card",
                "ViewedRemoveCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
            )
        }

        // Removal before Completed uses the new state's fields. Removal before Failed (below) uses
        // the old state's fields instead.
        if (oldRemoveCard && state is Completed) {
            dispatch(
                "Reader",
                "RemovedCard",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                entryMode = state.cardEntryMode,
            )
        }

        if (oldRemoveCard && state is Failed) {
            dispatch(
                "Reader",
                "RemovedCard",
                transactionInfo = old.info,
                cardReaderInfo = old.readerInfo,
                entryMode = old.cardEntryMode,
            )
        }

        if (old !is Completed && state is Completed) {
            dispatch(
                "Background",
                "FinalizedPayment",
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                approvedPayload = state.payload,
                entryMode = state.cardEntryMode,
                connectionType = state.reader.toAnalyticsConnectionType()
            )
        }

        // CompletedAuthorizing is sent on every exit from Authorizing, successful or not.
        // failureReason is set only when the next state is Failed, and message only for backend
        // errors or backend cancels.
        if (oldAuthorizing && state !is Authorizing) {
            var err: TransactionFailureReason? = null
            var message: String? = null
            if (state is Failed) {
                err = state.reason
                val reason = state.reason
                message = when (reason) {
                    is TransactionFailureReason.BackendError -> {
                        reason.error
                    }

                    is TransactionFailureReason.CanceledByBackend -> {
                        reason.error
                    }

                    else -> {
                        null
                    }
                }
            }
            dispatch(
                "Card",
                "CompletedAuthorizing",
                transactionInfo = old.info,
                cardReaderInfo = old.readerInfo,
                failureReason = err,
                entryMode = old.cardEntryMode,
                error = message
            )
        }

        if (old !is Failed && state is Failed) {
            // Below-minimum and above-maximum amounts get an extra event. The generic failure
            // event below is still sent after it.
            if (state.reason is TransactionFailureReason.BelowMinimum) {
                dispatch(
                    "Background",
                    "AmountBelowMinimum",
                    state.info
                )
            } else if (state.reason is TransactionFailureReason.AboveMaximum) {
                dispatch(
                    "Background",
                    "AmountAboveMaximum",
                    state.info
                )
            }
            // Cancels by user, by reader and of gratuity on the reader, plus a BackendError whose
            // text is exactly "USER_ABORTED", all share the "CancelledByUser" page. Every other
            // reason becomes "AbortedPayment".
            val page = when (val reason = state.reason) {
                is TransactionFailureReason.CanceledByUser -> {
                    "CancelledByUser"
                }
                is TransactionFailureReason.CanceledByReader -> {
                    "CancelledByUser"
                }
                is TransactionFailureReason.BackendError -> {
                    if (reason.error == "USER_ABORTED") "CancelledByUser" else "AbortedPayment"
                }
                is TransactionFailureReason.GratuityCanceledByReader -> {
                    "CancelledByUser"
                }
                else -> "AbortedPayment"
            }
            // The health-monitor log fires only for a reader disconnect, and only when the beta
            // feature flag is present. If no UserConfig has arrived yet, userConfig is null and
            // nothing is logged.
            if (page == "AbortedPayment" && state.reason is TransactionFailureReason.ReaderDisconnected) {
                if (userConfig?.userInfo?.betaFeatures?.contains("payments-sdk-fast-contactless-android-6") == true) {
                    Log.get("FCDebugger").e("AbortedPayment", HealthMonitorException("AbortedPayment", "${state.reason}"))
                }
            }
            dispatch(
                "Background",
                page,
                transactionInfo = state.info,
                cardReaderInfo = state.readerInfo,
                failureReason = state.reason,
                connectionType = state.reader?.toAnalyticsConnectionType()
            )
        }

        if (old !is SelectingGratuity && state is SelectingGratuity) {
            dispatch(
                "Card",
                "SelectedInAppTipping",
                state.info,
                state.readerInfo,
                tippingAmount = state.gratuity,
                tippingType = state.mode,
                tippingIsFromPreset = state.isFromPreset
            )
        }

        if (old !is BluetoothDisabled && state is BluetoothDisabled) {
            dispatch(
                "Background",
                "ViewedBluetoothDisabled",
                state.info
            )
        }
    }

    /**
     * Dispatches each non-state event to its dedicated handler.
     */
    override fun report(event: TransactionAnalyticsReporter.Event) {
        when (event) {
            is TransactionAnalyticsReporter.Event.AbortTransactionResult -> {
                onAbortTransactionResult(event.clientSessionId, event.abortStatus)
            }
            is TransactionAnalyticsReporter.Event.RecoverTransactionResult -> {
                onRecoverTransactionResult(
                    event.clientSessionId,
                    event.recoveryStatus,
                    event.transactionStatus
                )
            }
            is TransactionAnalyticsReporter.Event.FcCompletedDetachedFromReader -> {
                onFcCompletedDetachedFromReader(event.info)
            }
            is TransactionAnalyticsReporter.Event.TippingInProgressEvent -> {
                onTippingEvent(
                    event.tippingEvent,
                    event.purchaseInfo,
                    event.readerInfo,
                )
            }
            is TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent -> {
                onTippingCompletedEvent(
                    event.gratuityStatus,
                    event.tippingCompletedEvent,
                    event.purchaseInfo,
                    event.readerInfo
                )
            }
        }
    }

    /**
     * Session-keyed events carry no purchase data. Null status flags are omitted rather than sent
     * as null.
     */
    private fun report(
        domain: String = "Payments",
        subdomain: String = "Card",
        page: String = "Background",
        action: String,
        clientSessionId: String,
        abortStatus: Boolean? = null,
        recoveryStatus: Boolean? = null,
        transactionStatus: String? = null
    ) {
        val eventVariables = JSONObject()
        eventVariables.put("sdkVersionV2", "2.24.2")
        eventVariables.put("sessionId", clientSessionId)
        abortStatus?.let {
            eventVariables.put("abortStatus", it)
        }
        recoveryStatus?.let {
            eventVariables.put("recoveryStatus", it)
        }
        transactionStatus?.let {
            eventVariables.put("transactionStatus", it)
        }
        analytics.dispatch(
            Gdp.Event(
                domain = domain,
                subdomain = subdomain,
                page = page,
                action = action,
                eventVariables = eventVariables
            )
        )
    }
}
