/*
 * Defines how card-reader transaction events reach analytics and the fixed strings those events
 * are built from. Callers get a reporter from the companion factory and then report either a pair
 * of old and new transaction states or one discrete Event for an occurrence that a state change
 * does not express. Below the interface, constants group the domain, page, action and key strings,
 * and extension functions turn reader, entry-mode, gratuity, failure and card-type values into
 * stable description strings. Each mapping is an exhaustive `when` with no else branch, so adding
 * a variant to any mapped type fails compilation until it gets a string here.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError

@Suppress("TooManyFunctions")
internal interface TransactionAnalyticsReporter {
    /**
     * Sealed, so a `when` over Event can list every subclass without an else branch. Each subclass
     * carries only the data its report needs.
     */
    sealed class Event {

        /**
         * abortStatus is the boolean result of trying to abort the transaction identified by
         * clientSessionId.
         */
        class AbortTransactionResult(
            val clientSessionId: String, val abortStatus: Boolean
        ) : Event()

        /**
         * transactionStatus is nullable, so a recovery result can be reported even when no status
         * string is available.
         */
        class RecoverTransactionResult(
            val clientSessionId: String,
            val recoveryStatus: Boolean,
            val transactionStatus: String?
        ) : Event()

        /**
         * Carries only purchase information, with no reader details.
         */
        class FcCompletedDetachedFromReader(val info: PurchaseInfo) : Event()
        class TippingInProgressEvent(
            val tippingEvent: TippingEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo
        ) : Event()

        /**
         * Unlike TippingInProgressEvent, readerInfo is nullable here, so code handling this event
         * must cope with no reader being known.
         */
        class TippingCompletedTrackEvent(
            val gratuityStatus: GratuityManager.GratuityStatus,
            val tippingCompletedEvent: TippingCompletedEvent,
            val purchaseInfo: PurchaseInfo,
            val readerInfo: SelectedReaderInfo?
        ) : Event()
    }

    /**
     * The companion implements the factory function type, so
     * `TransactionAnalyticsReporter(analytics, userConfigState, eventsLoop)` reads like a
     * constructor call. It returns TransactionAnalyticsReporterImpl while callers depend only on
     * the interface.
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
     * Takes both the previous and the new state, so a report can depend on the transition and not
     * only on where the transaction ended.
     */
    fun report(old: Transaction.State, new: Transaction.State)

    fun report(event: Event)
}

/**
 * Domain and subdomain names for analytics events, with gratuity events getting their own
 * subdomain.
 */
private const val DOMAIN = "Payments"
private const val SUBDOMAIN_READER_GRATUITY = "ReaderGratuity"
private const val SUBDOMAIN = "Card"

/**
 * Page names identify where in the flow an event happened: card, reader, gratuity screen or
 * background work.
 */
private const val PAGE_CARD = "Card"
private const val PAGE_READER = "Reader"
private const val PAGE_GRATUITY = "Gratuity"
private const val PAGE_BACKGROUND = "Background"

/**
 * Action names are the literal strings recorded, so changing a value changes the event name even
 * if the constant keeps its name.
 */
private const val ACTION_VIEWED_PAYMENT_STARTING = "ViewedPaymentStarting"
private const val ACTION_VIEWED_INSTALLMENTS = "ViewedInstallments"
private const val ACTION_VIEWED_READER_REBOOTING = "ViewedReaderRebooting"
private const val ACTION_STARTED_WAKING_UP_READER = "StartedWakingUpReader"
private const val ACTION_VIEWED_CONNECT_READER = "ViewedConnectReader"
private const val ACTION_VIEWED_POWER_ON_READER = "ViewedPowerOnReader"
private const val ACTION_VIEWED_CONNECTING_TO_READER = "ViewedConnectingToReader"
private const val ACTION_VIEWED_BLUETOOTH_DISABLED = "ViewedBluetoothDisabled"
private const val ACTION_VIEWED_PRESENT_CARD = "ViewedPresentCard"
private const val ACTION_PRESENTED_CARD = "PresentedCard"
private const val ACTION_REMOVED_CARD = "RemovedCard"
private const val ACTION_VIEWED_REMOVE_CARD = "ViewedRemoveCard"
private const val ACTION_VIEWED_PIN_ENTRY = "ViewedPinEntry"
private const val ACTION_VIEWED_SIGNATURE = "ViewedSignature"
private const val ACTION_VIEWED_AUTHORIZING = "ViewedAuthorzing"
private const val ACTION_VIEWED_INITIALIZING_PAYMENT = "ViewedInitializingTransaction"
private const val ACTION_COMPLETED_AUTHORIZING = "CompletedAuthorizing"
private const val ACTION_ABORTED_PAYMENT = "AbortedPayment"
private const val ACTION_FINALIZED_PAYMENT = "FinalizedPayment"
private const val ACTION_VIEWED_REQUEST_GRATUITY = "ViewedRequestGratuity"
private const val ACTION_FC_COMPLETED_DETACHED_FROM_READER =
    "FcCompletedDetachedFromReader"
private const val ACTION_STARTED_UPLOADING_SIGNATURE =
    "StartedUploadingSignature"
private const val ACTION_VIEWED_GRATUITY_ERROR = "ViewedRequestGratuityError"
private const val ACTION_CLICKED_PIN_DIGIT = "ClickedPinDigit"
private const val ACTION_CLICKED_PIN_CONFIRM = "ClickedPinConfirm"
private const val ACTION_CLICKED_PIN_CLEAR = "ClickedPinClear"

private const val ACTION_CANCELLED_BY_USER = "CancelledByUser"
private const val ACTION_AMOUNT_BELOW_MINIMUM = "AmountBelowMinimum"
private const val ACTION_AMOUNT_ABOVE_MAXIMUM = "AmountAboveMaximum"
private const val ACTION_CLICKED_INSTALLMENTS = "ClickedInstallments"
private const val ACTION_TRANSACTION_RECOVERY_RESULT = "TransactionRecoveryResult"
private const val ACTION_TRANSACTION_ABORT_RESULT = "TransactionAbortResult"
private const val ACTION_PIN_BYPASSED_PIN = "BypassedPin"
private const val ACTION_VIEWED_READER_UPDATING = "ViewedReaderUpdating"
private const val ACTION_VIEWED_UPDATE_FAILED = "ViewedReaderUpdateFailed"

// Tipping
private const val ACTION_SELECTED_INAPP_TIPPING = "SelectedInAppTipping"
private const val ACTION_CLICKED_CONFIRM_SIGNATURE = "ClickedConfirmSignature"
private const val ACTION_TIPPING_CLEARED_CUSTOM_TIP = "ClearedCustomTip"
private const val ACTION_TIPPING_CLICKED_GO_BACK = "ClickedGoBack"
private const val ACTION_TIPPING_COMPLETED = "CompletedGratuitySelection"
private const val ACTION_TIPPING_CHANGED_CUSTOM_TIP_STYLE = "ChangedCustomTipStyle"
private const val ACTION_TIPPING_UNKNOWN = "Unknown"
private const val ACTION_TIPPING_PAY_WITH_ERROR = "PayWithError"
private const val ACTION_CANCELLED_SIGNATURE = "CancelledSignature"
private const val ACTION_TIPPING_TIPPING_AMOUNT_ERROR = "TippingAmountError"
private const val ACTION_TIPPING_SELECTED_ADD_TIP = "SelectedAddTip"
private const val ACTION_TIPPING_SELECTED_CUSTOM_TIP = "SelectedCustomTip"

/**
 * Property keys for event payloads. Some values differ from their constant names, such as
 * KEY_PAYMENT_METHOD being "entryMode"; the value is what ends up in the payload.
 */
private const val KEY_PAYMENT_AMOUNT = "amount"
private const val KEY_PAYMENT_TOTAL_AMOUNT = "totalAmount"
private const val KEY_PAYMENT_REFERENCE = "reference"
private const val KEY_PAYMENT_LOCAL_ID = "paymentSessionId"
private const val KEY_PAYMENT_REMOTE_ID = "paymentUuid"
private const val KEY_PAYMENT_METHOD = "entryMode"
private const val KEY_CVM = "cvm"
private const val KEY_CAN_BYPASS = "canBypass"
private const val KEY_INSTALLMENTS = "installments"
private const val KEY_INSTALLMENTS_ACCOUNT_TYPE = "type"
private const val KEY_FAILURE_REASON = "reason"
private const val KEY_RECOVERY_STATUS = "recoveryStatus"
private const val KEY_TRANSACTION_STATUS = "transactionStatus"
private const val KEY_ABORT_STATUS = "abortStatus"
private const val KEY_READER_SERIAL_NUMBER = "serialNumber"
private const val KEY_READER_IDENTIFIER = "readerType"
private const val KEY_READER_SOFTWARE_VERSION = "readerVersion"
private const val KEY_READER_CONNECTION_TYPE = "readerConnectionType"
/**
 * These three constants share the value "error", so they name the same payload key and cannot be
 * told apart once written.
 */
private const val KEY_GRATUITY_ERROR = "error"
private const val KEY_ERROR = "error"
private const val KEY_UPDATE_ERROR = "error"
private const val KEY_CLIENT_SESSION_ID = "sessionId"
private const val KEY_SDK_VERSION = "sdkVersionV2"

// Tipping
private const val KEY_TIPPING_OPTION_NUMBER = "tippingOptionNumber"
private const val KEY_TIPPING_SCREEN = "tippingScreen"
private const val KEY_TIPPING_STYLE = "tippingStyle"
private const val KEY_TIPPING_ERROR = "tippingError"
private const val KEY_TIPPING_METHOD = "tippingMethod"
private const val KEY_TIPPING_AMOUNT = "tippingAmount"
private const val KEY_TIPPING_COMPLETED_STATUS = "tippingStatus"
private const val KEY_SELECTED_TIPPING_OPTION = "selectedTippingOption"
private const val KEY_TIPPING_TYPE = "tippingType"
/**
 * Same value as KEY_TIPPING_AMOUNT. Writing both into one key-value payload leaves only the last
 * one written.
 */
private const val KEY_TIPPING_GRATUITY_AMOUNT = "tippingAmount"
private const val KEY_TIPPING_PRESET = "tippingPreset"

/**
 * Lowercase card-type strings returned by CardType.toDescription.
 */
private const val CARD_TYPE_ANY = "any"
private const val CARD_TYPE_CREDIT = "credit"
private const val CARD_TYPE_DEBIT = "debit"

// Tipping
private const val TIPPING_SELECTION_NO_TIP = "no_tip"
/**
 * Values for a tipping selection that is not a preset, as opposed to a plain no-tip choice.
 */
private const val TIPPING_SELECTION_CUSTOM_TIP = "custom_tip"

/**
 * Six preset keys, where index i gives "preset_{i+1}", so index 2 gives "preset_3". Indexing past
 * 5 throws ArrayIndexOutOfBoundsException, so callers must keep preset positions within 0 to 5.
 */
internal val KEYS_TIPPING_PERCENT_PRESET = arrayOf(
    "preset_1",
    "preset_2",
    "preset_3",
    "preset_4",
    "preset_5",
    "preset_6"
)

/**
 * Maps each update error to its own name. As an expression `when` without else, it must cover
 * every UpdateReaderError, which keeps new errors from going unlabelled.
 */
internal fun UpdateReaderError.toDescription(): String {
    return when (this) {
        UpdateReaderError.EmptyDescriptor -> "EmptyDescriptor"
        UpdateReaderError.EmptyResponse -> "EmptyResponse"
        UpdateReaderError.BackendError -> "BackendError"
        UpdateReaderError.EmptyContext -> "EmptyContext"
        UpdateReaderError.EmptyPayload -> "EmptyPayload"
        UpdateReaderError.EmptyCommands -> "EmptyCommands"
        UpdateReaderError.UnsupportedConversation -> "UnsupportedConversation"
        UpdateReaderError.NetworkError -> "NetworkError"
        UpdateReaderError.AuthRequired -> "AuthRequired"
    }
}

/**
 * Returns the matching ENTRY_MODE_ constant for each of the three entry modes, so each mode is
 * reported as a fixed string.
 */
internal fun CardEntryMode.toEntryDescription(): String {
    return when (this) {
        CardEntryMode.Chip -> ENTRY_MODE_EMV
        CardEntryMode.Magstripe -> ENTRY_MODE_MAGSTRIPE
        CardEntryMode.Contactless -> ENTRY_MODE_CONTACTLESS
    }
}

/**
 * Uses `is` checks, so the variants are matched by type. Only the variant name is returned and any
 * data a variant holds is dropped, for example a TooHigh error becomes "TooHigh".
 */
internal fun GratuityValueError.toErrorDescription(): String {
    return when (this) {
        is GratuityValueError.TooLow -> "TooLow"
        is GratuityValueError.TooHigh -> "TooHigh"
    }
}

/**
 * Public, unlike the other mappings here, and the complexity suppression is needed because there
 * is one branch per failure reason. Each branch returns the reason's class name, except that
 * InstallmentsTimeout maps to "InstalmentsTimeout", so searches for that reason must use the
 * returned string.
 */
@Suppress("CyclomaticComplexMethod")
fun TransactionFailureReason.toReasonDescription(): String {
    return when (this) {
        is TransactionFailureReason.InvalidArguments -> "InvalidArguments"
        is TransactionFailureReason.ReaderDisconnected -> "ReaderDisconnected"
        is TransactionFailureReason.CantFetchDescriptors -> "CantFetchDescriptors"
        is TransactionFailureReason.EmptyCardEvent -> "EmptyCardEvent"
        is TransactionFailureReason.NoCaptureGratuityCommand -> "NoCaptureGratuityCommand"
        is TransactionFailureReason.NoInitGratuityV3Command -> "NoInitGratuityV3Command"
        is TransactionFailureReason.GratuityTimeout -> "GratuityTimeout"
        is TransactionFailureReason.GratuityCanceledByReader -> "GratuityCanceledByReader"
        is TransactionFailureReason.NoInitTransactionCommand -> "NoInitTransactionCommand"
        is TransactionFailureReason.InitializationFailed -> "InitializationFailed"
        is TransactionFailureReason.PinEntranceCanceled -> "PinEntranceCanceled"
        is TransactionFailureReason.EmptyResponse -> "EmptyResponse"
        is TransactionFailureReason.BackendError -> "BackendError"
        is TransactionFailureReason.CanceledByBackend -> "CanceledByBackend"
        is TransactionFailureReason.EmptyContext -> "EmptyContext"
        is TransactionFailureReason.EmptyPayload -> "EmptyPayload"
        is TransactionFailureReason.UnsupportedConversation -> "UnsupportedConversation"
        is TransactionFailureReason.NetworkError -> "NetworkError"
        is TransactionFailureReason.CanceledByUser -> "CanceledByUser"
        is TransactionFailureReason.CanceledByReader -> "CanceledByReader"
        is TransactionFailureReason.SignatureTimeout -> "SignatureTimeout"
        is TransactionFailureReason.SignatureCanceled -> "SignatureCanceled"
        is TransactionFailureReason.AboveMaximum -> "AboveMaximum"
        is TransactionFailureReason.BelowMinimum -> "BelowMinimum"
        is TransactionFailureReason.RequireBankVerification -> "RequireBankVerification"
        is TransactionFailureReason.EmptyConfiguration -> "EmptyConfiguration"
        is TransactionFailureReason.EmptyMinimumAmount -> "EmptyMinimumAmount"
        is TransactionFailureReason.PaymentMethodNotSupported -> "PaymentMethodNotSupported"
        is TransactionFailureReason.CurrencyNotSupported -> "CurrencyNotSupported"
        is TransactionFailureReason.InvalidSwipeData -> "InvalidSwipeData"
        is TransactionFailureReason.AuthRequired -> "AuthRequired"
        is TransactionFailureReason.GratuityError -> "GratuityError"
        is TransactionFailureReason.OutdatedSoftware -> "OutdatedSoftware"
        is TransactionFailureReason.InstallmentsTimeout -> "InstalmentsTimeout"
    }
}

/**
 * Maps the three card types to the CARD_TYPE_ constants, for example CardType.Any becomes "any".
 */
internal fun CardType.toDescription(): String {
    return when (this) {
        CardType.Debit -> CARD_TYPE_DEBIT
        CardType.Credit -> CARD_TYPE_CREDIT
        CardType.Any -> CARD_TYPE_ANY
    }
}
