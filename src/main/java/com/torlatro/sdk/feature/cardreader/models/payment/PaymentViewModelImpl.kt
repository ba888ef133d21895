/*
 * Turns one payment transaction into the states a payment screen draws, and forwards the screen's
 * intents to that transaction as actions. Start first makes each reader model's API tipping style
 * in the payment configuration match the app's tipping configuration. It then schedules a
 * transaction through the transactions manager and follows an active transaction that was not
 * already active at scheduling. Each transaction state is stored in lastTransactionState, may
 * trigger an automatic reader selection, and is mapped by toViewState to a private state class
 * published on state. All observers are attached on TransactionsManager.eventsLoop, and Stop only
 * detaches them, so a later Start resumes the same transaction.
 */
package com.torlatro.sdk.feature.cardreader.models.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.CardEntryMode
import com.torlatro.sdk.feature.cardreader.payment.CardInfo
import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.InternalTippingConfiguration
import com.torlatro.sdk.feature.cardreader.payment.InternalTorlatroReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.MerchantInfo
import com.torlatro.sdk.feature.cardreader.payment.PayPalReaderTippingStyle
import com.torlatro.sdk.feature.cardreader.payment.PurchaseInfo
import com.torlatro.sdk.feature.cardreader.payment.SelectedReaderInfo
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeConfig
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderError
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.cardreader.models.payment.PaymentViewModel.State as VmState

/**
 * Runs one card payment for the screens: schedules the transaction on Start, follows its states
 * and gives each as the [PaymentViewModel.State] a screen shows, and hands the screens' choices
 * back to the transaction as its actions. When the transaction has readers to choose from, the
 * first online one (else the first) is taken.
 */
internal class PaymentViewModelImpl(private val transactionsManager: TransactionsManager) : PaymentViewModel {

    /**
     * Starts at InitialState; every later value comes from publish, which replaces the whole
     * state.
     */
    private val _state = MutableState.create<VmState>(InitialState, PaymentViewModelImplStateMutator(this))

    override val state: State<VmState> = _state

    /** The transaction followed; null before Start. */
    private var transaction: Transaction? = null

    /** The transactions already active when Start scheduled this one (an earlier payment's, still ending). */
    private var earlier: List<Transaction> = emptyList()

    /** Set while the accessibility modes are asked to be shown over the current step. */
    private var showAccessibilityModes = false

    /**
     * Kept so that showing or hiding accessibility modes can republish the current step without
     * waiting for a new transaction state. The initial value maps to LoadingState.
     */
    private var lastTransactionState: Transaction.State = Transaction.State.Initial

    /** Follows the payment configuration until it carries the app's tipping styles (see [start]). */
    private var settingsObserver: StateObserver<PaymentConfigurationManager.State>? = null

    /**
     * Every state of the followed transaction goes through onTransactionState.
     */
    private val transactionObserver = StateObserver<Transaction.State> { onTransactionState(it) }

    /**
     * Acts only while no transaction is followed yet. It skips transactions listed in earlier, so
     * one left active by a previous payment is never taken for this one.
     */
    private val managerObserver = StateObserver<TransactionsManager.State> { managerState ->
        if (transaction == null && managerState is TransactionsManager.State.HasTransaction) {
            // Takes the last active entry not in earlier. For example, with earlier = [A] and
            // active = [A, B], B is followed; with active = [A], nothing happens and the observer
            // keeps waiting.
            managerState.active.lastOrNull { it !in earlier }?.let(::follow)
        }
    }

    /**
     * Only logs the transition; it changes no state.
     */
    internal fun mutate(old: VmState?, new: VmState) {
        Log.paymentViewModel.d("State: $old -> $new")
    }

    override fun intent(intent: PaymentViewModel.ViewIntent) {
        Log.paymentViewModel.d("Intent: $intent")
        // Transaction actions go through act, so they are dropped while no transaction is
        // followed. CancelActiveTransactions instead sends Cancel to every transaction active in
        // the manager, whether followed or not.
        when (intent) {
            is PaymentViewModel.ViewIntent.Start -> start(intent)
            is PaymentViewModel.ViewIntent.Stop -> stop()
            is PaymentViewModel.ViewIntent.UploadSignature -> act(Transaction.Action.UploadSignature(intent.signature))
            is PaymentViewModel.ViewIntent.SelectInstallment -> act(Transaction.Action.SelectInstallment(intent.option))
            is PaymentViewModel.ViewIntent.Cancel -> act(Transaction.Action.Cancel)
            is PaymentViewModel.ViewIntent.SelectApp -> act(Transaction.Action.SelectPaymentsApp(intent.app))
            is PaymentViewModel.ViewIntent.SelectGratuity ->
                act(Transaction.Action.SelectGratuity(intent.gratuity, intent.mode, intent.isPreset))
            is PaymentViewModel.ViewIntent.CancelGratuity -> act(Transaction.Action.CancelGratuity)
            is PaymentViewModel.ViewIntent.ShowAvailableAccessibilityModes -> {
                // Republishing the last state changes the screen only for WaitingForGratuity and
                // PresentCard with a non-empty mode list; all other steps map the same as before.
                showAccessibilityModes = true
                publish(lastTransactionState)
            }
            is PaymentViewModel.ViewIntent.HideAvailableAccessibilityModes,
            is PaymentViewModel.ViewIntent.HideAvailableAccessibilityModesInGratuity -> {
                // Both hide intents clear the flag and redraw the current step without the mode
                // list.
                showAccessibilityModes = false
                publish(lastTransactionState)
            }
            is PaymentViewModel.ViewIntent.SelectAccessibilityMode -> {
                // The flag is cleared before the action but nothing is published here; the screen
                // changes on the transaction's next state, which then maps to its own step rather
                // than the mode list.
                showAccessibilityModes = false
                act(Transaction.Action.SelectAccessibilityMode(intent.mode))
            }
            is PaymentViewModel.ViewIntent.ConfigureAccessibilityMode ->
                act(Transaction.Action.ConfigureAccessibilityMode(intent.config))
            is PaymentViewModel.ViewIntent.CancelAccessibilityMode -> act(Transaction.Action.CancelAccessibilityConfiguration)
            is PaymentViewModel.ViewIntent.CompleteFailedTransaction -> act(Transaction.Action.CompleteFailedTransaction)
            is PaymentViewModel.ViewIntent.CancelActiveTransactions ->
                transactionsManager.activeTransactions.value.forEach { it.action(Transaction.Action.Cancel) }
        }
    }

    /**
     * A Start while a transaction is followed (the screen comes back) keeps following it; else a
     * new transaction is scheduled and the newest active one that was not active before is followed
     * once it is there. The transaction takes the payment configuration as it starts, so each
     * reader model's API tipping style is first set to the one the app's tipping configuration
     * asks for (see [apiStyle]), once the configuration is loaded.
     */
    private fun start(intent: PaymentViewModel.ViewIntent.Start) {
        val current = transaction
        // Stop detached the observer but kept the transaction. A repeated Start therefore
        // reattaches it and schedules nothing new.
        if (current != null) {
            current.state.addObserver(transactionObserver, TransactionsManager.eventsLoop)
            return
        }
        // The tipping styles are set through the payment settings before scheduling, since the
        // transaction reads the configuration as it starts.
        val settings = transactionsManager.paymentSettings
        // Each non-Loading configuration state fixes at most one reader model: the first one whose
        // current style's hexCode differs from the one asked for. For example, two mismatching
        // models take two SelectApiTippingStyle actions across two states before scheduling
        // happens. Two null hexCodes count as equal, so such a model is left alone.
        settingsObserver = StateObserver<PaymentConfigurationManager.State> { state ->
            if (state is PaymentConfigurationManager.State.Loading) return@StateObserver
            // Any non-Loading state other than HasConfiguration yields an empty list, so it counts
            // as nothing to set and schedules at once.
            val unset = (state as? PaymentConfigurationManager.State.HasConfiguration)?.configuration?.gratuityConfigs.orEmpty()
                .filterNotNull().firstOrNull { it.apiStyle?.hexCode != intent.tippingConfiguration.apiStyle(it)?.hexCode }
            // The asked style may be null, for instance when the app's configuration has no style
            // for that model; SelectApiTippingStyle is then sent with null.
            if (unset != null) {
                settings.action(PaymentConfigurationManager.Action.SelectApiTippingStyle(unset.readerModel, intent.tippingConfiguration.apiStyle(unset)))
            } else {
                // The observer removes itself before scheduling, so later configuration changes
                // cannot schedule a second transaction.
                settingsObserver?.let(settings.state::removeObserver)
                schedule(intent)
            }
        }.also { settings.state.addObserver(it, TransactionsManager.eventsLoop) }
    }

    /**
     * The API tipping style that the app's tipping configuration asks of [gratuity]'s reader model,
     * one of the merchant's: by its payPalReaderTippingStyle for the V3 reader, by its
     * torlatroReaderTippingStyle for the others.
     */
    private fun InternalTippingConfiguration?.apiStyle(gratuity: PaymentConfiguration.Gratuity): GratuityRequestType? =
        when (if (gratuity.readerModel == ReaderModel.DatecsV3) this?.payPalReaderTippingStyle else this?.torlatroReaderTippingStyle) {
            // Amount or CustomAmount takes the first Extra style the model offers, or null when it
            // offers none.
            InternalTorlatroReaderTippingStyle.Amount, PayPalReaderTippingStyle.CustomAmount ->
                gratuity.availableStyles.firstOrNull { it is GratuityRequestType.Extra }
            // Every PredefinedPercentage value matches by type here and takes the first Percent
            // style offered, or null.
            InternalTorlatroReaderTippingStyle.Percentage, is PayPalReaderTippingStyle.PredefinedPercentage ->
                gratuity.availableStyles.firstOrNull { it is GratuityRequestType.Percent }
            // Default and SDKConfigured keep the model's own settingStyle. A null configuration or
            // null style falls to else and gives null.
            InternalTorlatroReaderTippingStyle.Default, PayPalReaderTippingStyle.Default, PayPalReaderTippingStyle.SDKConfigured ->
                gratuity.settingStyle
            else -> null
        }

    /**
     * earlier is taken before the schedule action. Taking it afterwards could already include the
     * new transaction and leave it unfollowed.
     */
    private fun schedule(intent: PaymentViewModel.ViewIntent.Start) {
        earlier = transactionsManager.activeTransactions.value
        // The manager observer is attached before the schedule action is sent.
        transactionsManager.state.addObserver(managerObserver, TransactionsManager.eventsLoop)
        transactionsManager.action(
            TransactionsManager.Action.ScheduleTransaction(
                intent.amount,
                intent.reference,
                intent.tippingConfiguration,
                intent.features
            )
        )
    }

    /**
     * Nothing is cancelled and transaction is kept. If Stop comes before any transaction was
     * followed, transaction stays null and a later Start schedules a new one.
     */
    private fun stop() {
        settingsObserver?.let(transactionsManager.paymentSettings.state::removeObserver)
        transactionsManager.state.removeObserver(managerObserver)
        transaction?.state?.removeObserver(transactionObserver)
    }

    /**
     * Setting the field first makes managerObserver's null check reject further matches; the
     * manager observer is then removed for good.
     */
    private fun follow(transaction: Transaction) {
        this.transaction = transaction
        transactionsManager.state.removeObserver(managerObserver)
        transaction.state.addObserver(transactionObserver, TransactionsManager.eventsLoop)
    }

    /**
     * Does nothing while no transaction is followed.
     */
    private fun act(action: Transaction.Action) {
        transaction?.action(action)
    }

    /**
     * The reader is chosen only on entering SelectReader, so repeated SelectReader states do not
     * send repeated selections. readers must be non-empty here, since first() throws on an empty
     * list. For example, [R1 offline, R2 online] selects R2, and [R1 offline, R2 offline] selects
     * R1.
     */
    private fun onTransactionState(state: Transaction.State) {
        val previous = lastTransactionState
        lastTransactionState = state
        if (state is Transaction.State.SelectReader && previous !is Transaction.State.SelectReader) {
            val reader = state.readers.firstOrNull { it.isOnline } ?: state.readers.first()
            act(Transaction.Action.SelectReader(reader.tag))
        }
        // Published after the selection is sent; SelectReader itself maps to LoadingState.
        publish(state)
    }

    /**
     * Each call rebuilds the view state from the given transaction state and the current
     * accessibility flag.
     */
    private fun publish(state: Transaction.State) {
        val new = state.toViewState()
        _state.update { new }
    }

    /**
     * Gives an empty string when the reader is null, is not a MultiTransportReader, or has no
     * active transport.
     */
    private fun Reader?.connectionType(): String =
        (this as? MultiTransportReader)?.activeTransportType?.value?.text ?: ""

    /**
     * The four early states all show LoadingState. Update progress is the fraction times 100,
     * truncated, so 0.457 gives 45. A null gratuity becomes 0. The app list passes only the apps'
     * names, and SelectingPaymentApp passes app.id as appIndex. Failed and
     * CompletingFailedTransaction both map to FailedState.
     */
    private fun Transaction.State.toViewState(): VmState = when (this) {
        is Transaction.State.Initial,
        is Transaction.State.LoadingPaymentInfo,
        is Transaction.State.LoadingReaders,
        is Transaction.State.SelectReader -> LoadingState
        is Transaction.State.NoReaderAvailable -> ConnectReaderState(info, directPairUri)
        is Transaction.State.BluetoothDisabled -> BluetoothDisabledState(info)
        is Transaction.State.ReservingReader -> ReservingReaderState(info, readerInfo.tag)
        is Transaction.State.WaitingReaderConnected -> ConnectingToReaderState(info, readerInfo, isConfiguring)
        is Transaction.State.WaitingReaderTurnedOn -> ReaderIsSwitchedOffState(info, readerInfo)
        is Transaction.State.ReaderUpdating -> ReaderUpdatingState(info, readerInfo, (progress * 100).toInt())
        is Transaction.State.UpdateFailed -> UpdateFailedState(info, readerInfo, error)
        is Transaction.State.ReaderRebooting -> ReaderRebootingState(info, readerInfo)
        is Transaction.State.WakingUpReader -> WakingUpReaderState(info, readerInfo)
        is Transaction.State.Preparing -> WaitingForReaderState(info, readerInfo)
        is Transaction.State.Initializing -> StartingTransactionState(info, readerInfo)
        is Transaction.State.WaitingForGratuity ->
            if (showAccessibilityModes && availableAccessibilityModes.isNotEmpty()) {
                // The mode list replaces the gratuity step only while the flag is set and the
                // transaction offers at least one mode.
                SelectAccessibilityModeState(info, readerInfo, availableAccessibilityModes)
            } else {
                // Otherwise the gratuity step still carries the modes, so the screen can offer to
                // show them.
                WaitingForGratuityState(info, readerInfo, mode, allowCents, maxPercentage, availableAccessibilityModes)
            }
        is Transaction.State.GratuityNotSupported -> GratuityNotSupportedState(info, readerInfo, mode)
        is Transaction.State.CancelingGratuity -> CancelingGratuityState(info, readerInfo)
        is Transaction.State.SelectingGratuity -> SelectingGratuityState(info, readerInfo, gratuity ?: 0L, mode, isFromPreset)
        is Transaction.State.WrongGratuityValue -> WrongGratuityValueState(info, readerInfo, mode, error)
        is Transaction.State.SelectInstallment -> SelectInstallmentState(info, options)
        is Transaction.State.SelectingInstallment -> SelectingInstallmentState(info, option)
        is Transaction.State.PresentCard ->
            if (showAccessibilityModes && availableAccessibilityModes.isNotEmpty()) {
                // Same overlay rule as for the gratuity step.
                SelectAccessibilityModeState(info, readerInfo, availableAccessibilityModes)
            } else {
                // Accessibility support is just whether the transaction offers any mode.
                PresentCardState(info, readerInfo, availableAccessibilityModes.isNotEmpty())
            }
        is Transaction.State.PreparingAccessibilityConfiguration -> SelectingAccessibilityModeState(info, readerInfo, accessibilityMode)
        is Transaction.State.AccessibilityConfiguration -> ConfigureAccessibilityModeState(info, readerInfo, accessibilityMode, configs)
        is Transaction.State.ConfiguringAccessibilityMode ->
            ConfiguringAccessibilityModeState(info, readerInfo, accessibilityMode, accessibilityConfiguration)
        is Transaction.State.CancelingAccessibilityMode -> CancelingAccessibilityModeState(info, readerInfo)
        is Transaction.State.CardPresented -> CardPresentedState(info, readerInfo, cardEntryMode)
        is Transaction.State.PaymentAppList -> PaymentAppsListState(info, readerInfo, apps.map { it.name }, cardEntryMode)
        is Transaction.State.SelectingPaymentApp -> SelectingPaymentsAppState(info, readerInfo, app.id, cardEntryMode)
        is Transaction.State.PinEntrance -> PinEntranceState(info, readerInfo, digits, canSkipPin)
        is Transaction.State.WrongPinEntered -> WrongPinEnteredState(info, readerInfo, lastAttempt, canSkipPin)
        is Transaction.State.Authorizing -> AuthorizingState(info, readerInfo, cardEntryMode)
        is Transaction.State.RequireSignature -> RequireSignatureState(info, readerInfo, cardInfo, merchantInfo)
        is Transaction.State.UploadingSignature -> UploadingSignatureState(info, readerInfo)
        is Transaction.State.RemoveCard -> WaitingCardRemovalState(info, readerInfo)
        is Transaction.State.Approved -> ApprovedState(info, readerInfo)
        is Transaction.State.Completed -> CompletedState(info, readerInfo, result, cardEntryMode, reader.connectionType())
        is Transaction.State.Canceling -> CancelingState
        is Transaction.State.Failed -> FailedState(reason, reader.connectionType())
        is Transaction.State.CompletingFailedTransaction -> FailedState(reason, reader.connectionType())
    }

    /**
     * The states without data are singletons; toString gives the short name seen in the state log.
     */
    private object InitialState : VmState.Initial {
        override fun toString() = "Initial"
    }

    private object LoadingState : VmState.Loading {
        override fun toString() = "Loading"
    }

    private object CancelingState : VmState.Canceling {
        override fun toString() = "Canceling"
    }

    /**
     * toString is the simple class name, so logged transitions show e.g. PresentCardState without
     * field values.
     */
    private abstract class Step(override val info: TransactionInfo) : PaymentViewModel.StateWithTransactionInfo {
        override fun toString(): String = javaClass.simpleName
    }

    /**
     * Adds the selected reader's info to the transaction info of a Step.
     */
    private abstract class ReaderStep(info: TransactionInfo, override val cardReaderInfo: SelectedReaderInfo) :
        Step(info), PaymentViewModel.StateWithReaderInfo

    private class ConnectReaderState(info: TransactionInfo, override val directPairUri: String?) : Step(info), VmState.ConnectReader
    /**
     * Not a Step: it takes the PurchaseInfo directly as its info.
     */
    private class BluetoothDisabledState(override val info: PurchaseInfo) : VmState.BluetoothDisabled {
        override fun toString() = "BluetoothDisabled"
    }
    private class ReservingReaderState(info: TransactionInfo, override val tag: String) : Step(info), VmState.ReservingReader
    /**
     * configuring carries the transaction's isConfiguring flag.
     */
    private class ConnectingToReaderState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val configuring: Boolean) :
        ReaderStep(info, readerInfo), VmState.ConnectingToReader
    private class ReaderIsSwitchedOffState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.ReaderIsSwitchedOff
    private class WaitingForReaderState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.WaitingForReader
    private class WakingUpReaderState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.WakingUpReader
    /**
     * progress holds the transaction's progress times 100, truncated to an Int.
     */
    private class ReaderUpdatingState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val progress: Int) :
        ReaderStep(info, readerInfo), VmState.ReaderUpdating
    private class UpdateFailedState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val error: UpdateReaderError) :
        ReaderStep(info, readerInfo), VmState.UpdateFailed
    private class ReaderRebootingState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.ReaderRebooting
    private class SelectInstallmentState(info: TransactionInfo, override val options: List<InstallmentOption>) : Step(info), VmState.SelectInstallment
    private class SelectingInstallmentState(info: TransactionInfo, override val option: InstallmentOption) : Step(info), VmState.SelectingInstallment
    private class WaitingForGratuityState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val mode: GratuityRequestType,
        override val allowCents: Boolean,
        override val maxPercentage: Int,
        override val supportedAccessibilityModes: List<AccessibilityModeType>
    ) : ReaderStep(info, readerInfo), VmState.WaitingForGratuity
    private class GratuityNotSupportedState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val mode: GratuityRequestType) :
        ReaderStep(info, readerInfo), VmState.GratuityNotSupported
    private class CancelingGratuityState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.CancelingGratuity
    /**
     * amount is 0 when the transaction has no gratuity value.
     */
    private class SelectingGratuityState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val amount: Long,
        override val mode: GratuityRequestType,
        override val isPreset: Boolean
    ) : ReaderStep(info, readerInfo), VmState.SelectingGratuity
    private class WrongGratuityValueState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val mode: GratuityRequestType,
        override val error: GratuityValueError
    ) : ReaderStep(info, readerInfo), VmState.WrongGratuityValue
    private class StartingTransactionState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.StartingTransaction
    private class PresentCardState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val hasAccessibilitySupport: Boolean) :
        ReaderStep(info, readerInfo), VmState.PresentCard
    private class SelectAccessibilityModeState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val supportedAccessibilityModes: List<AccessibilityModeType>
    ) : ReaderStep(info, readerInfo), VmState.SelectAccessibilityMode
    private class SelectingAccessibilityModeState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val mode: AccessibilityModeType) :
        ReaderStep(info, readerInfo), VmState.SelectingAccessibilityMode
    private class ConfigureAccessibilityModeState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val mode: AccessibilityModeType,
        override val configurations: List<AccessibilityModeConfig>
    ) : ReaderStep(info, readerInfo), VmState.ConfigureAccessibilityMode
    private class ConfiguringAccessibilityModeState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val mode: AccessibilityModeType,
        override val configuration: AccessibilityModeConfig
    ) : ReaderStep(info, readerInfo), VmState.ConfiguringAccessibilityMode
    private class CancelingAccessibilityModeState(info: TransactionInfo, readerInfo: SelectedReaderInfo) :
        ReaderStep(info, readerInfo), VmState.CancelingAccessibilityMode
    private class CardPresentedState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val cardEntryMode: CardEntryMode) :
        ReaderStep(info, readerInfo), VmState.CardPresented
    private class PaymentAppsListState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val apps: List<String>,
        override val cardEntryMode: CardEntryMode
    ) : ReaderStep(info, readerInfo), VmState.PaymentAppsList
    /**
     * appIndex holds the selected app's id.
     */
    private class SelectingPaymentsAppState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val appIndex: Int,
        override val cardEntryMode: CardEntryMode
    ) : ReaderStep(info, readerInfo), VmState.SelectingPaymentsApp
    private class PinEntranceState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val digits: Int,
        override val canSkipPinEntrance: Boolean
    ) : ReaderStep(info, readerInfo), VmState.PinEntrance
    private class WrongPinEnteredState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val lastAttempt: Boolean,
        override val canSkipPinEntrance: Boolean
    ) : ReaderStep(info, readerInfo), VmState.WrongPinEntered
    private class AuthorizingState(info: TransactionInfo, readerInfo: SelectedReaderInfo, override val cardEntryMode: CardEntryMode) :
        ReaderStep(info, readerInfo), VmState.Authorizing
    private class RequireSignatureState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val cardInfo: CardInfo,
        override val merchantInfo: MerchantInfo
    ) : ReaderStep(info, readerInfo), VmState.RequireSignature
    private class UploadingSignatureState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.UploadingSignature
    private class WaitingCardRemovalState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.WaitingCardRemoval
    private class ApprovedState(info: TransactionInfo, readerInfo: SelectedReaderInfo) : ReaderStep(info, readerInfo), VmState.Approved
    /**
     * readerConnectionType is empty when the reader has no known active transport.
     */
    private class CompletedState(
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        override val result: Transaction.ResultPayload,
        override val cardEntryMode: CardEntryMode,
        override val readerConnectionType: String
    ) : ReaderStep(info, readerInfo), VmState.Completed
    /**
     * Carries no transaction or reader info, unlike the Step states; toString includes the reason
     * for the log.
     */
    private class FailedState(override val reason: TransactionFailureReason, override val readerConnectionType: String) : VmState.Failed {
        override fun toString() = "Failed($reason)"
    }
}
