/*
 * Models one card payment as a state machine. The Transaction interface takes every input through
 * action and exposes the current step through state; the sealed State and Action hierarchies and
 * the parcelable ResultPayload make up its data. The two extension functions pull the selected
 * reader info and the internal reader out of any state, so callers need not match every subclass.
 * Most states after a reader is picked carry TransactionInfo, readerInfo and the internal reader,
 * while the failure states hold PurchaseInfo with a nullable reader. The companion's create wires
 * the dependencies into TransactionImpl together with the platform clock and the manager's events
 * loop.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.Platform
import java.util.UUID
import kotlinx.parcelize.Parcelize

private const val READER_WAITING_TIMEOUT_SEC = 20

/**
 * Logger tagged "Transaction" and built on first access. The lazy delegate belongs to this
 * top-level property, so every access shares one instance.
 */
internal val Log.Companion.transaction by lazy { Log.get("Transaction") }

/**
 * This when has no else branch, so adding a State subclass stops compilation here until the new
 * class is mapped. It returns null for the five states that come before a reader is selected. It
 * can also return null for BluetoothDisabled, Failed and CompletingFailedTransaction, whose
 * readerInfo is nullable. Example: Initial gives null, while PresentCard always gives its
 * readerInfo.
 */
internal fun Transaction.State.readerInfoOrNull(): SelectedReaderInfo? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> readerInfo
        is Transaction.State.ReservingReader -> readerInfo
        is Transaction.State.WaitingReaderConnected -> readerInfo
        is Transaction.State.WaitingReaderTurnedOn -> readerInfo
        is Transaction.State.ReaderUpdating -> readerInfo
        is Transaction.State.UpdateFailed -> readerInfo
        is Transaction.State.ReaderRebooting -> readerInfo
        is Transaction.State.WakingUpReader -> readerInfo
        is Transaction.State.SelectInstallment -> readerInfo
        is Transaction.State.SelectingInstallment -> readerInfo
        is Transaction.State.Preparing -> readerInfo
        is Transaction.State.WaitingForGratuity -> readerInfo
        is Transaction.State.GratuityNotSupported -> readerInfo
        is Transaction.State.CancelingGratuity -> readerInfo
        is Transaction.State.SelectingGratuity -> readerInfo
        is Transaction.State.WrongGratuityValue -> readerInfo
        is Transaction.State.Initializing -> readerInfo
        is Transaction.State.PresentCard -> readerInfo
        is Transaction.State.CardPresented -> readerInfo
        is Transaction.State.PreparingAccessibilityConfiguration -> readerInfo
        is Transaction.State.AccessibilityConfiguration -> readerInfo
        is Transaction.State.ConfiguringAccessibilityMode -> readerInfo
        is Transaction.State.CancelingAccessibilityMode -> readerInfo
        is Transaction.State.PaymentAppList -> readerInfo
        is Transaction.State.SelectingPaymentApp -> readerInfo
        is Transaction.State.PinEntrance -> readerInfo
        is Transaction.State.WrongPinEntered -> readerInfo
        is Transaction.State.Authorizing -> readerInfo
        is Transaction.State.RequireSignature -> readerInfo
        is Transaction.State.UploadingSignature -> readerInfo
        is Transaction.State.RemoveCard -> readerInfo
        is Transaction.State.Canceling -> readerInfo
        is Transaction.State.Approved -> readerInfo
        is Transaction.State.Completed -> readerInfo
        is Transaction.State.Failed -> readerInfo
        is Transaction.State.CompletingFailedTransaction -> readerInfo
    }

/**
 * Uses the same exhaustive pattern as readerInfoOrNull, but for the internal Reader.
 * BluetoothDisabled differs: it holds readerInfo but has no reader field, so it maps to null here
 * while readerInfoOrNull returns its info. Failed and CompletingFailedTransaction hold a nullable
 * reader, so they can yield null as well.
 */
internal fun Transaction.State.readerOrNull(): Reader? =
    when (this) {
        is Transaction.State.Initial -> null
        is Transaction.State.LoadingPaymentInfo -> null
        is Transaction.State.LoadingReaders -> null
        is Transaction.State.SelectReader -> null
        is Transaction.State.NoReaderAvailable -> null
        is Transaction.State.BluetoothDisabled -> null
        is Transaction.State.ReservingReader -> reader
        is Transaction.State.WaitingReaderConnected -> reader
        is Transaction.State.WaitingReaderTurnedOn -> reader
        is Transaction.State.ReaderUpdating -> reader
        is Transaction.State.UpdateFailed -> reader
        is Transaction.State.ReaderRebooting -> reader
        is Transaction.State.WakingUpReader -> reader
        is Transaction.State.SelectInstallment -> reader
        is Transaction.State.SelectingInstallment -> reader
        is Transaction.State.Preparing -> reader
        is Transaction.State.WaitingForGratuity -> reader
        is Transaction.State.GratuityNotSupported -> reader
        is Transaction.State.CancelingGratuity -> reader
        is Transaction.State.SelectingGratuity -> reader
        is Transaction.State.WrongGratuityValue -> reader
        is Transaction.State.Initializing -> reader
        is Transaction.State.PresentCard -> reader
        is Transaction.State.CardPresented -> reader
        is Transaction.State.PreparingAccessibilityConfiguration -> reader
        is Transaction.State.AccessibilityConfiguration -> reader
        is Transaction.State.ConfiguringAccessibilityMode -> reader
        is Transaction.State.CancelingAccessibilityMode -> reader
        is Transaction.State.PaymentAppList -> reader
        is Transaction.State.SelectingPaymentApp -> reader
        is Transaction.State.PinEntrance -> reader
        is Transaction.State.WrongPinEntered -> reader
        is Transaction.State.Authorizing -> reader
        is Transaction.State.RequireSignature -> reader
        is Transaction.State.UploadingSignature -> reader
        is Transaction.State.RemoveCard -> reader
        is Transaction.State.Canceling -> reader
        is Transaction.State.Approved -> reader
        is Transaction.State.Completed -> reader
        is Transaction.State.Failed -> reader
        is Transaction.State.CompletingFailedTransaction -> reader
    }

/**
 * One card payment. Actions come from the caller (start, cancel, the choices on the screens) and
 * from what it observes (readers, reader states, configuration); [state] tells where it stands.
 */
interface Transaction {
    val id: UUID
    val reference: TransactionReference
    /**
     * The fully qualified name is needed because the nested sealed class State shadows the commons
     * State type inside this interface.
     */
    val state: com.torlatro.sdk.commons.state.State<State>

    /**
     * Single entry point for every input, both the caller's (Start, Cancel, the selections) and
     * the module's own (UpdateReaderState, AvailableReaders). The implementation built in create
     * decides how each action changes state.
     */
    fun action(action: Action)

    /**
     * None of the subclasses is a data class, so two states are equal only when they are the same
     * instance. A fresh state with identical fields does not compare equal to the old one.
     */
    sealed class State {
        object Initial : State() {
            override fun toString() = "Initial"
        }

        // The only non-failure state before the reader states that holds PurchaseInfo; later
        // states hold TransactionInfo. The optional directPairUri also appears in LoadingReaders
        // and NoReaderAvailable, but not in SelectReader.
        class LoadingPaymentInfo(val info: PurchaseInfo, val directPairUri: String? = null) : State()

        // excludedReaders appears in LoadingReaders, NoReaderAvailable, SelectReader,
        // ReservingReader, WaitingReaderConnected and WaitingReaderTurnedOn, and in no later
        // state.
        class LoadingReaders(
            val info: TransactionInfo,
            val excludedReaders: Set<String>,
            val directPairUri: String? = null
        ) : State()

        class NoReaderAvailable(
            val info: TransactionInfo,
            val excludedReaders: Set<String>,
            val directPairUri: String? = null
        ) : State()

        class SelectReader(
            val info: TransactionInfo,
            val readers: List<AvailableReader>,
            val excludedReaders: Set<String>
        ) : State()

        // Holds PurchaseInfo rather than TransactionInfo and a nullable readerInfo, so it can
        // describe the step either before or after a reader is selected. It has no reader field.
        class BluetoothDisabled(val readerInfo: SelectedReaderInfo?, val info: PurchaseInfo) : State()

        // From here on the reader field is internal: code outside the module can read readerInfo
        // but not the Reader.
        class ReservingReader(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            internal val reader: Reader
        ) : State()

        // isConfiguring defaults to false, so callers that omit it build the plain waiting state.
        // timeoutAt is stored exactly as given and is not computed by this class.
        class WaitingReaderConnected(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            val timeoutAt: Long,
            internal val reader: Reader,
            val isConfiguring: Boolean = false
        ) : State()

        class WaitingReaderTurnedOn(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val excludedReaders: Set<String>,
            val timeoutAt: Long,
            internal val reader: Reader
        ) : State()

        // progress is a raw Double that this class neither clamps nor checks, so its range is
        // whatever the producer passes in.
        class ReaderUpdating(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val progress: Double,
            internal val reader: Reader
        ) : State()

        class UpdateFailed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val error: UpdateReaderError,
            internal val reader: Reader
        ) : State()

        class ReaderRebooting(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        class WakingUpReader(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        class Preparing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        // Puts the gratuity limits (maxPercentage and allowCents) next to the available
        // accessibility modes, so one state carries both.
        class WaitingForGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            internal val reader: Reader,
            val availableAccessibilityModes: List<AccessibilityModeType>
        ) : State()

        class GratuityNotSupported(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            internal val reader: Reader
        ) : State()

        class CancelingGratuity(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        // gratuity is nullable, and the fields mirror those of Action.SelectGratuity: gratuity,
        // mode and isFromPreset.
        class SelectingGratuity(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val gratuity: Long?,
            val isFromPreset: Boolean,
            internal val reader: Reader
        ) : State()

        // Keeps the mode next to the GratuityValueError, so the rejected step still says which
        // kind of gratuity was requested.
        class WrongGratuityValue(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val mode: GratuityRequestType,
            val error: GratuityValueError,
            internal val reader: Reader
        ) : State()

        // SelectInstallment lists the options. SelectingInstallment then holds the single chosen
        // InstallmentOption, the same type that Action.SelectInstallment carries.
        class SelectInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val options: List<InstallmentOption>,
            internal val reader: Reader
        ) : State()

        class SelectingInstallment(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val option: InstallmentOption,
            internal val reader: Reader
        ) : State()

        class Initializing(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        class PresentCard(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val availableAccessibilityModes: List<AccessibilityModeType>,
            internal val reader: Reader
        ) : State()

        class CardPresented(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val reader: Reader
        ) : State()

        class PreparingAccessibilityConfiguration(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            internal val reader: Reader
        ) : State()

        class AccessibilityConfiguration(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            val configs: List<AccessibilityModeConfig>,
            internal val reader: Reader
        ) : State()

        class ConfiguringAccessibilityMode(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val accessibilityMode: AccessibilityModeType,
            val accessibilityConfiguration: AccessibilityModeConfig,
            internal val reader: Reader
        ) : State()

        class CancelingAccessibilityMode(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        // apps is an ordered list, while Action.SelectPaymentsApp names a choice by Int index.
        // SelectingPaymentApp then holds the CardPaymentApp itself.
        class PaymentAppList(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val apps: List<CardPaymentApp>,
            internal val reader: Reader
        ) : State()

        class SelectingPaymentApp(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val app: CardPaymentApp,
            internal val reader: Reader
        ) : State()

        // canSkipPin and digits describe the PIN prompt. WrongPinEntered keeps canSkipPin and adds
        // lastAttempt, but it has no digits count.
        class PinEntrance(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val canSkipPin: Boolean,
            val digits: Int,
            internal val reader: Reader
        ) : State()

        class WrongPinEntered(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val lastAttempt: Boolean,
            val canSkipPin: Boolean,
            internal val reader: Reader
        ) : State()

        class Authorizing(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            internal val reader: Reader
        ) : State()

        class RequireSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val cardInfo: CardInfo,
            val merchantInfo: MerchantInfo,
            internal val reader: Reader
        ) : State()

        class UploadingSignature(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val signature: Signature,
            internal val reader: Reader
        ) : State()

        // RemoveCard, Approved and Completed all carry a TransactionApprovedPayload. Approved and
        // Completed also hold the ResultPayload that goes back to the caller.
        class RemoveCard(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State()

        class Canceling(val info: TransactionInfo, val readerInfo: SelectedReaderInfo, internal val reader: Reader) : State()

        class Approved(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: ResultPayload,
            val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State()

        class Completed(
            val info: TransactionInfo,
            val readerInfo: SelectedReaderInfo,
            val cardEntryMode: CardEntryMode,
            val result: ResultPayload,
            val payload: TransactionApprovedPayload,
            internal val reader: Reader
        ) : State()

        // Both failure states use PurchaseInfo with a nullable readerInfo and reader. That lets
        // them represent a failure at any step, including before payment info is loaded or a
        // reader is chosen.
        class Failed(
            val readerInfo: SelectedReaderInfo?,
            val info: PurchaseInfo,
            val reason: TransactionFailureReason,
            internal val reader: Reader?
        ) : State()

        class CompletingFailedTransaction(
            val readerInfo: SelectedReaderInfo?,
            val info: PurchaseInfo,
            val reason: TransactionFailureReason,
            internal val reader: Reader?
        ) : State()

        // Returns the class name only. Initial's override returns the same text, so the string
        // form of any state omits its fields.
        override fun toString(): String = javaClass.simpleName
    }

    /**
     * These are the inputs to action. Objects carry no data, while classes carry the data for
     * their step.
     */
    sealed class Action {
        class Start(val info: PurchaseInfo) : Action()
        object Cancel : Action()
        object NotInitialized : Action()
        object NoPaymentConfig : Action()
        object ReaderConnectionAvailable : Action()
        object BluetoothDisabled : Action()
        object RebootTimeout : Action()
        object CancelGratuity : Action()
        object CancelAccessibilityConfiguration : Action()
        object CompleteFailedTransaction : Action()
        class PaymentConfigValue(val config: PaymentConfiguration) : Action()
        class AvailableReaders(val readers: List<AvailableReader>) : Action()
        class SelectReader(val tag: String) : Action()
        /**
         * The constructor and field are internal: SDK users can see this action type, but only
         * code in the module can create one or read its ReaderState.
         */
        class UpdateReaderState internal constructor(internal val state: ReaderState) : Action()
        class DirectPair(val uri: String) : Action()
        class SelectGratuity(val gratuity: Long?, val mode: GratuityRequestType, val isFromPreset: Boolean) : Action()
        class SelectInstallment(val option: InstallmentOption) : Action()
        class SelectAccessibilityMode(val mode: AccessibilityModeType) : Action()
        class ConfigureAccessibilityMode(val configuration: AccessibilityModeConfig) : Action()
        /**
         * Picks an app by its position in the list rather than by passing a CardPaymentApp.
         */
        class SelectPaymentsApp(val appIndex: Int) : Action()
        class UploadSignature(val signature: Signature) : Action()

        /**
         * Like State, this prints only the class name, so SelectReader with any tag shows as
         * SelectReader.
         */
        override fun toString(): String = javaClass.simpleName
    }

    /**
     * What a completed payment gives back to the caller of the SDK. Amounts are in minor units.
     */
    @Parcelize
    class ResultPayload(
        val amount: Long,
        val gratuityAmount: Long?,
        val cardType: String?,
        val cardPaymentEntryMode: String?,
        val cardholderVerificationMethod: String?,
        val tsi: String?,
        val tvr: String?,
        val cardIssuingBank: String?,
        val maskedPan: String?,
        val applicationName: String?,
        val authorizationCode: String?,
        val applicationIdentifier: String?,
        val referenceNumber: String?,
        val cardPaymentUUID: String?,
        val installmentAmount: Long,
        val nrOfInstallments: Int,
        val reference: TransactionReference?
    ) : Parcelable

    companion object {
        /**
         * The arguments are positional, and their order differs from this function's parameter
         * list: reporter comes before readersProviderHolder, and translations comes earlier. Any
         * reordering must stay aligned with TransactionImpl's constructor. The clock and events
         * loop are not parameters: create always passes Platform.clock and
         * TransactionsManager.eventsLoop. readerConnectionAvailabilityChecker may be null.
         */
        internal fun create(
            id: UUID,
            reference: TransactionReference,
            paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
            readersProviderHolder: AvailableReadersProvider,
            reporter: TransactionAnalyticsReporter,
            readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
            validator: PaymentMethodValidator,
            gratuityValidator: CardGratuityValidator,
            translations: Translations,
        ): Transaction = TransactionImpl(
            id,
            reference,
            paymentConfigState,
            reporter,
            readersProviderHolder,
            translations,
            Platform.clock,
            readerConnectionAvailabilityChecker,
            validator,
            gratuityValidator,
            TransactionsManager.eventsLoop
        )
    }
}
