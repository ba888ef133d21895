/*
 * Runs one card payment as a state machine. Each Action is folded into the current
 * Transaction.State by a reduce overload for that state. mutate then reacts to the old and new
 * states: it sends reader commands, attaches or detaches observers, and reports the transition.
 * Observers on the payment configuration, the readers provider, the optional connection checker
 * and the chosen reader turn their updates into Actions through action, so every input goes
 * through the same reducer. The flow runs from configuration loading and reader selection, through
 * gratuity, installments, accessibility, card entry, PIN and authorization, and ends in Completed
 * or Failed.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.Transaction.Action
import com.torlatro.sdk.feature.cardreader.payment.Transaction.State
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager
import com.torlatro.sdk.feature.cardreader.readers.core.AccessibilityModeType
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.HighContrastModeType
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderConnectionAvailabilityChecker
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderWithAccessibilitySupport
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.meta.PlatformClock

import java.util.UUID

/**
 * Holds one transaction's state and the subscriptions that feed it. The id identifies the
 * transaction to the logger and to every reader command that carries a transaction id. The
 * connection availability checker is optional: when it is null, the BluetoothDisabled and
 * ReaderConnectionAvailable actions can still arrive only through action called directly.
 */
internal class TransactionImpl(
    override val id: UUID,
    override val reference: TransactionReference,
    private val paymentConfigState: com.torlatro.sdk.commons.state.State<PaymentConfigurationManager.State>,
    private val reporter: TransactionAnalyticsReporter,
    private val readersProviderHolder: AvailableReadersProvider,
    private val translations: Translations,
    private val clock: PlatformClock,
    private val readerConnectionAvailabilityChecker: ReaderConnectionAvailabilityChecker?,
    private val validator: PaymentMethodValidator,
    private val gratuityValidator: CardGratuityValidator,
    private val eventsLoop: EventsLoop
) : Transaction {

    /**
     * The logger is keyed by the transaction id, so the transition line written by action can be
     * traced back to this transaction.
     */
    private val logger = Log.transaction.get(id.toString())

    /**
     * The holder starts in State.Initial. It receives mutate as the callback with the (old, new)
     * signature, which is where commands and subscriptions follow each state change made through
     * update in action.
     */
    private val _state = MutableState.create<State>(State.Initial, ::mutate)

    /**
     * The public view is the same object as _state, typed read-only, so callers can observe
     * transitions but only action can change them.
     */
    override val state: com.torlatro.sdk.commons.state.State<State> = _state

    /**
     * Forwards every state of the currently selected reader as UpdateReaderState.
     * mutateReaderStateSubscription attaches this observer to at most one reader at a time.
     */
    private val readerStateObserver = object : StateObserver<ReaderState> {
        // Nothing here filters the state. Each reduce overload decides which reader states matter
        // for it and ignores the rest through its else branch.
        override fun onNext(state: ReaderState) {
            action(Action.UpdateReaderState(state))
        }
    }

    /**
     * Feeds reader list changes into the selection states. It is attached only while
     * observeReadersProvider is true for the current state.
     */
    private val availableReadersObserver = object : StateObserver<AvailableReadersProvider.State> {
        override fun onNext(state: AvailableReadersProvider.State) {
            // Only two provider states produce actions. Any other provider state is dropped here,
            // so the reducers never see it.
            when (state) {
                is AvailableReadersProvider.State.AvailableReaders -> action(Action.AvailableReaders(state.readers))
                is AvailableReadersProvider.State.NotInitialized -> action(Action.NotInitialized)
                else -> Unit
            }
        }
    }

    /**
     * Turns connection availability into actions. It is attached only while
     * observeReaderConnectionAvailability is true and a checker was supplied.
     */
    private val readerConnectionAvailabilityObserver =
        object : StateObserver<ReaderConnectionAvailabilityChecker.State> {
            override fun onNext(state: ReaderConnectionAvailabilityChecker.State) {
                // Available and BluetoothDisabled are the only checker states that become actions.
                // Any other checker state is ignored.
                when (state) {
                    is ReaderConnectionAvailabilityChecker.State.Available -> action(Action.ReaderConnectionAvailable)
                    is ReaderConnectionAvailabilityChecker.State.BluetoothDisabled -> action(Action.BluetoothDisabled)
                    else -> Unit
                }
            }
        }

    /**
     * Active only between entering and leaving LoadingPaymentInfo. It maps each configuration
     * manager state to an action, or to null for the states that are still in progress.
     */
    private val userConfigObserver = object : StateObserver<PaymentConfigurationManager.State> {
        override fun onNext(state: PaymentConfigurationManager.State) {
            // The when has no else, so it has to name every configuration manager state. Offline
            // is treated like a missing configuration. The three waiting or loading states yield
            // null, and the ?.let then skips action, so LoadingPaymentInfo keeps waiting.
            when (state) {
                is PaymentConfigurationManager.State.HasConfiguration -> Action.PaymentConfigValue(state.configuration)
                is PaymentConfigurationManager.State.NoConfiguration -> Action.NoPaymentConfig
                is PaymentConfigurationManager.State.Offline -> Action.NoPaymentConfig
                is PaymentConfigurationManager.State.WaitingForNetwork -> null
                is PaymentConfigurationManager.State.WaitingForRetry -> null
                is PaymentConfigurationManager.State.Loading -> null
            }?.let(::action)
        }
    }

    /**
     * Only readers implementing ReaderWithAccessibilitySupport offer modes, and they are read from
     * the reader's modes function each time this is called. Any other reader gives an empty list.
     */
    private fun getAvailableAccessibilityModes(reader: Reader): List<AccessibilityModeType> =
        if (reader is ReaderWithAccessibilitySupport) reader.modes.invoke() else emptyList()

    /**
     * Keeps readerStateObserver attached to the reader of the current state. It subscribes when a
     * reader appears, unsubscribes when the reader disappears, and treats a direct switch from one
     * reader to a different one as a broken invariant.
     */
    private fun mutateReaderStateSubscription(
        old: Reader?,
        reader: Reader?,
    ) {
        when {
            // A reader is present in the new state. Either it is the one already observed, or
            // nothing was observed before.
            reader != null -> when {
                old != null -> when {
                    // Two different readers in consecutive states would leave the old reader's
                    // observer attached. The code requires passing through a state without a
                    // reader before another reader can be taken.
                    old != reader -> throw AssertionError()
                    else -> Unit // no change
                }
                else -> reader.state.addObserver(readerStateObserver, eventsLoop)
            }

            // The new state holds no reader, so the observer is removed from the previous reader.
            // When neither state holds a reader, nothing happens.
            old != null -> old.state?.removeObserver(readerStateObserver)
        }
    }

    /**
     * Runs the side effects of one transition. First the command that the new state needs is sent
     * to its reader. Then the subscriptions on configuration, the readers provider and the
     * connection checker are switched on or off at the edges of their flags. Then the transition
     * is reported, and finally the reader subscription is updated. Commands are chosen by the new
     * state's type, and guards on old keep some of them to a single send on entry.
     */
    internal fun mutate(
        old: State,
        state: State
    ) {
        when (state) {
            is State.Preparing -> when {
                // Coming back from Preparing, or from finishing or cancelling accessibility
                // configuration, the reader has already started this transaction (those states
                // move here on TransactionStarted), so Start is not sent again. Any other
                // predecessor, such as ReservingReader after a disconnect, does send Start.
                old is State.Preparing -> Unit
                old is State.CancelingAccessibilityMode -> Unit
                old is State.ConfiguringAccessibilityMode -> Unit
                else -> state.reader.command(TransactionReaderCommands.Start(state.info))
            }

            is State.WakingUpReader -> when {
                // WakeUp is sent only on entry. Staying in WakingUpReader across reader updates
                // does not repeat it.
                old !is State.WakingUpReader -> state.reader.command(ReaderCommand.WakeUp)
            }

            is State.UploadingSignature -> when {
                // The collected signature is sent once, on entry into UploadingSignature. It
                // carries this transaction's id.
                old !is State.UploadingSignature -> state.reader.command(
                    TransactionReaderCommands.SignatureCollected(
                        id,
                        state.signature
                    )
                )
            }

            is State.Canceling -> state.reader.command(
                TransactionReaderCommands.Cancel(
                    id,
                    TransactionFailureReason.CanceledByUser(translations)
                )
            )

            is State.CompletingFailedTransaction -> state.reader?.command(TransactionReaderCommands.Complete(state.info.id))

            is State.PreparingAccessibilityConfiguration -> state.reader.command(
                TransactionReaderCommands.RequestAccessibilityMode(id, state.accessibilityMode)
            )

            is State.ConfiguringAccessibilityMode -> state.reader.command(
                TransactionReaderCommands.ConfigureAccessibilityMode(
                    id, state.accessibilityMode, state.accessibilityConfiguration
                )
            )
            is State.CancelingAccessibilityMode -> state.reader.command(
                TransactionReaderCommands.CancelAccessibilityModeConfiguration(id)
            )

            is State.SelectingInstallment -> state.reader.command(
                InstallmentManager.Command.SelectInstallment(state.info.id, state.option)
            )

            is State.SelectingPaymentApp -> state.reader.command(
                TransactionsInitializer.Command.SelectExtApp(state.info.id, state.app.id)
            )

            is State.SelectingGratuity -> {
                // The gratuity is checked against the transaction info and the reader model before
                // anything is sent. Valid and Skipped both send the validator's new value. Any
                // other result cancels the reader transaction with a GratuityError reason instead
                // of sending the value.
                val command: ReaderCommand = when (
                    val result = gratuityValidator.validateGratuity(
                        state.info,
                        state.gratuity,
                        state.readerInfo.model
                    )
                ) {
                    is CardGratuityValidator.Result.Valid -> GratuityManager.Command.SetGratuityValue(result.new)
                    is CardGratuityValidator.Result.Skipped -> GratuityManager.Command.SetGratuityValue(result.new)
                    else -> TransactionReaderCommands.Cancel(
                        id, TransactionFailureReason.GratuityError(translations)
                    )
                }
                // Exactly one command goes to the reader: either the gratuity value or the
                // cancellation.
                state.reader.command(command)
            }

            is State.CancelingGratuity -> when {
                old !is State.CancelingGratuity -> state.reader.command(GratuityManager.Command.SetGratuityValue(state.info))
            }

            else -> Unit
        }

        // The payment configuration observer is tied to LoadingPaymentInfo alone. It is added on
        // entry and removed on exit, which keeps a single subscription however long the state
        // lasts.
        val wasLoadingPaymentInfo = old is State.LoadingPaymentInfo
        // Entering LoadingPaymentInfo, for example from Initial after Start or from
        // BluetoothDisabled, starts listening for the configuration. The observer then produces
        // PaymentConfigValue or NoPaymentConfig.
        if (!wasLoadingPaymentInfo && state is State.LoadingPaymentInfo) {
            paymentConfigState.addObserver(userConfigObserver, eventsLoop)
        }
        // Any exit from LoadingPaymentInfo stops further configuration updates from reaching
        // reducers that would not accept them.
        if (wasLoadingPaymentInfo && state !is State.LoadingPaymentInfo) {
            paymentConfigState.removeObserver(userConfigObserver)
        }

        // Subscriptions follow the rising and falling edges of the flag, not its level. Example:
        // LoadingReaders to SelectReader keeps the flag true, so nothing is added twice.
        // SelectReader to Preparing drops it, so the observer is removed once.
        if (!old.observeReadersProvider && state.observeReadersProvider) {
            // The provider observer is registered with eventsLoop, the same loop used for the
            // reader and configuration observers.
            readersProviderHolder.state.addObserver(availableReadersObserver, eventsLoop)
        }
        // The falling edge of the flag, for example ReservingReader to Preparing, detaches the
        // provider observer so reader list changes stop reaching the later states.
        if (old.observeReadersProvider && !state.observeReadersProvider) {
            readersProviderHolder.state.removeObserver(availableReadersObserver)
        }

        // The checker is optional. Without it, no connection availability subscription is ever
        // made, whatever the states' flags say.
        val checker = readerConnectionAvailabilityChecker
        if (checker != null) {
            // Entering a state that needs connection availability, for example LoadingReaders or
            // WakingUpReader, attaches the checker observer.
            if (!old.observeReaderConnectionAvailability && state.observeReaderConnectionAvailability) {
                checker.state.addObserver(readerConnectionAvailabilityObserver)
            }
            // Leaving the set of such states, or recording a direct pair uri in NoReaderAvailable,
            // detaches the checker observer.
            if (old.observeReaderConnectionAvailability && !state.observeReaderConnectionAvailability) {
                checker.state.removeObserver(readerConnectionAvailabilityObserver)
            }
        }

        // Every transition that reaches mutate is passed to the analytics reporter with both
        // states.
        reporter.report(old, state)
        // This runs after the command and the other subscriptions. readerOrNull on each state
        // decides whether the reader observer is added, kept or removed.
        mutateReaderStateSubscription(old.readerOrNull(), state.readerOrNull())
    }

    /**
     * Dispatches to the reduce overload for the current state's type. The when has no else, so it
     * compiles only while it covers every State subtype. A new state needs a branch here and its
     * own overload. Each overload returns either current, to stay, or a new state.
     */
    internal fun reduce(
        current: State,
        action: Action
    ): State =
        when (current) {
            is State.Initial -> reduce(current, action)
            is State.LoadingPaymentInfo -> reduce(current, action)
            is State.LoadingReaders -> reduce(current, action)
            is State.NoReaderAvailable -> reduce(current, action)
            is State.SelectReader -> reduce(current, action)
            is State.ReservingReader -> reduce(current, action)
            is State.WaitingReaderConnected -> reduce(current, action)
            is State.WaitingReaderTurnedOn -> reduce(current, action)
            is State.ReaderUpdating -> reduce(current, action)
            is State.UpdateFailed -> reduce(current, action)
            is State.ReaderRebooting -> reduce(current, action)
            is State.WakingUpReader -> reduce(current, action)
            is State.Preparing -> reduce(current, action)
            is State.WaitingForGratuity -> reduce(current, action)
            is State.GratuityNotSupported -> reduce(current, action)
            is State.CancelingGratuity -> reduce(current, action)
            is State.SelectingGratuity -> reduce(current, action)
            is State.WrongGratuityValue -> reduce(current, action)
            is State.SelectInstallment -> reduce(current, action)
            is State.SelectingInstallment -> reduce(current, action)
            is State.Initializing -> reduce(current, action)
            is State.PresentCard -> reduce(current, action)
            is State.PreparingAccessibilityConfiguration -> reduce(current, action)
            is State.AccessibilityConfiguration -> reduce(current, action)
            is State.ConfiguringAccessibilityMode -> reduce(current, action)
            is State.CancelingAccessibilityMode -> reduce(current, action)
            is State.CardPresented -> reduce(current, action)
            is State.PaymentAppList -> reduce(current, action)
            is State.SelectingPaymentApp -> reduce(current, action)
            is State.PinEntrance -> reduce(current, action)
            is State.WrongPinEntered -> reduce(current, action)
            is State.Authorizing -> reduce(current, action)
            is State.RemoveCard -> reduce(current, action)
            is State.Approved -> reduce(current, action)
            is State.RequireSignature -> reduce(current, action)
            is State.UploadingSignature -> reduce(current, action)
            is State.Canceling -> reduce(current, action)
            is State.Completed -> reduce(current, action)
            is State.Failed -> reduce(current, action)
            is State.BluetoothDisabled -> reduce(current, action)
            is State.CompletingFailedTransaction -> reduce(current, action)
        }

    /**
     * Marks gratuity as requested when the payment configuration enables it for this reader model.
     * Otherwise the info keeps its gratuity value. The result is always a new info from
     * info.mutate with the same amount.
     */
    private fun maybeRequestGratuity(
        info: TransactionInfo,
        readerModel: ReaderModel
    ): TransactionInfo {
        // The first entry whose readerModel equals the model is used. Entries may be null, and the
        // safe call skips them.
        val gratuity = info.paymentConfiguration.gratuityConfigs
            .firstOrNull { it?.readerModel == readerModel }

        // Gratuity counts as enabled only when a config exists and is enabled, available and has
        // an apiStyle. Example: enabled and available but apiStyle null gives false, so
        // NotRequested stays NotRequested.
        val gratuityEnabled = when {
            gratuity != null && gratuity.isEnabled &&
                gratuity.isAvailable && gratuity.apiStyle != null -> true

            else -> false
        }

        var gratuityInfo = info.gratuity

        // Only NotRequested is upgraded to Requested. A gratuity already requested or set is kept
        // as it is.
        if (gratuityInfo is GratuityInfo.NotRequested && gratuityEnabled) {
            gratuityInfo = GratuityInfo.Requested
        }
        return info.mutate(info.amount, gratuityInfo)
    }

    /**
     * Handles transaction states reported by the reader while in Preparing. Reports for another
     * transaction reset reader selection. Reports for this transaction move forward to gratuity,
     * installments, initialization or failure.
     */
    private fun onTransactionReaderStatesWhilePreparing(
        current: State.Preparing,
        state: TransactionReaderStates
    ): State = when {
        // The reader reported a transaction whose id differs from this one, so selection starts
        // again from LoadingReaders with an empty exclusion set. Leaving Preparing for a state
        // without a reader also drops the reader subscription.
        state.transaction.id != current.info.id -> State.LoadingReaders(
            current.info,
            emptySet()
        ) // reset reader
        else -> when (state) {
            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            is TransactionReaderStates.RequestingGratuity -> State.WaitingForGratuity(
                current.info,
                current.readerInfo,
                state.requestType,
                state.maxPercentage,
                state.allowCents,
                current.reader,
                getAvailableAccessibilityModes(current.reader)
            )

            is TransactionReaderStates.SelectingInstallment -> State.SelectInstallment(
                state.transaction,
                current.readerInfo,
                state.options,
                current.reader
            )

            is TransactionReaderStates.HasFinalAmount -> State.Initializing(
                state.transaction,
                current.readerInfo,
                current.reader
            )

            else -> current
        }
    }

    /**
     * Maps a reader that reports Updating onto the transaction. A mandatory update leads to the
     * updating, failed-update or rebooting states. Otherwise the reader is treated as still
     * usable, and an update-free ready report can move the transaction to Preparing.
     */
    private fun onUpdatingReader(
        current: State,
        info: TransactionInfo,
        readerInfo: SelectedReaderInfo,
        reader: Reader,
        readerState: ReaderState.Updating
    ): State =
        when {
            // Only a mandatory update moves the transaction into the update states
            readerState.configuration.softwareUpdate == ReaderSoftwareUpdate.Necessary -> when (readerState) {
                is UpdateReaderStates.Started -> State.ReaderUpdating(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    readerState.stats.toUpdateProgress(),
                    reader
                )

                is UpdateReaderStates.Failed -> State.UpdateFailed(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    readerState.error,
                    reader
                )

                is UpdateReaderStates.Rebooting -> State.ReaderRebooting(
                    info,
                    SelectedReaderInfo(readerInfo.tag, readerState.info, readerState.stats),
                    reader
                )

                else -> {
                    // A mandatory update in a phase other than Started, Failed or Rebooting leaves
                    // the state unchanged.
                    current
                }
            }

            else -> when {
                // These branches apply only when the Updating state is also a ReadyForTransaction.
                // The new SelectedReaderInfo keeps the selected tag and takes its info and stats
                // from the reader's report.
                current is State.ReservingReader &&
                        readerState is TransactionReaderStates.ReadyForTransaction ->
                    State.Preparing(
                        maybeRequestGratuity(info, current.readerInfo.model),
                        SelectedReaderInfo(
                            current.readerInfo.tag,
                            readerState.info,
                            readerState.stats
                        ),
                        reader
                    )

                // Same as the ReservingReader case: a ready reader met while waking up goes to
                // Preparing, with gratuity decided by the reader model already stored.
                current is State.WakingUpReader &&
                        readerState is TransactionReaderStates.ReadyForTransaction ->
                    State.Preparing(
                        maybeRequestGratuity(info, current.readerInfo.model),
                        SelectedReaderInfo(
                            current.readerInfo.tag,
                            readerState.info,
                            readerState.stats
                        ),
                        reader
                    )

                else -> when (current) {
                    is State.ReaderUpdating -> throw AssertionError("Updating state should be possible only for mandatory update")
                    is State.UpdateFailed -> throw AssertionError("Updating state should be possible only for mandatory update")
                    is State.ReaderRebooting -> throw AssertionError("Updating state should be possible only for mandatory update")
                    is State.WaitingReaderConnected -> when (readerState) {
                        is TransactionReaderStates.ReadyForTransaction ->
                            State.Preparing(
                                maybeRequestGratuity(info, current.readerInfo.model),
                                SelectedReaderInfo(
                                    current.readerInfo.tag,
                                    readerState.info,
                                    readerState.stats
                                ),
                                reader
                            )
                        else -> current
                    }

                    is State.WaitingReaderTurnedOn -> when (readerState) {
                        is TransactionReaderStates.ReadyForTransaction ->
                            State.Preparing(
                                maybeRequestGratuity(info, current.readerInfo.model),
                                SelectedReaderInfo(
                                    current.readerInfo.tag,
                                    readerState.info,
                                    readerState.stats
                                ),
                                reader
                            )
                        else -> current
                    }

                    else -> current
                }
            }
        }

    /**
     * Initial accepts only Start and DirectPair. Any other action, Cancel included, throws
     * IllegalTransitionException.
     */
    private fun reduce(
        current: State.Initial,
        action: Action
    ): State = when (action) {
        is Action.Start -> when {
            // The amount must be positive. Example: an amount of 0 or -5 fails at once with
            // InvalidArguments, and nothing is loaded.
            action.info.amount <= 0L -> State.Failed(
                current.readerInfoOrNull(),
                action.info,
                TransactionFailureReason.InvalidArguments(translations),
                current.readerOrNull()
            )

            else -> State.LoadingPaymentInfo(action.info)
        }

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * BluetoothDisabled waits for connectivity to come back. Reader list and reader updates are
     * ignored. Cancel and a lost initialization end the transaction, and DirectPair restarts
     * loading with the pair uri.
     */
    private fun reduce(
        current: State.BluetoothDisabled,
        action: Action
    ): State = when (action) {
        is Action.ReaderConnectionAvailable -> State.LoadingPaymentInfo(current.info)

        is Action.BluetoothDisabled -> current

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.AvailableReaders -> current
        is Action.SelectReader -> current
        is Action.UpdateReaderState -> current
        is Action.NoPaymentConfig -> current
        is Action.DirectPair -> State.LoadingPaymentInfo(current.info, action.uri)

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the payment configuration. On a value it builds the full transaction info, checks
     * the payment method, and then either starts reader loading or fails with the validator's
     * reason.
     */
    private fun reduce(
        current: State.LoadingPaymentInfo,
        action: Action
    ): State = when (action) {
        is Action.PaymentConfigValue -> {
            // The info still lacks the configuration. toTransactionInfo combines it with the
            // loaded configuration into the info used from here on.
            val info = current.info
            val config = action.config

            val newInfo = info.toTransactionInfo(config)

            // The Failed state carries newInfo, so the failure already includes the loaded
            // configuration.
            when (val result = validator.validate(newInfo, config.configs)) {
                is PaymentMethodValidator.Result.Ok -> State.LoadingReaders(newInfo, emptySet(), current.directPairUri)

                is PaymentMethodValidator.Result.Failed -> State.Failed(
                    current.readerInfoOrNull(),
                    newInfo,
                    result.reason,
                    current.readerOrNull()
                )
            }
        }

        is Action.NoPaymentConfig -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the first reader list. It applies the exclusion set and branches to
     * NoReaderAvailable or SelectReader. An exclusion set can arrive here, for example a reader
     * that never turned on.
     */
    private fun reduce(
        current: State.LoadingReaders,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> {
            // Online readers leave the exclusion set before filtering. Example: exclusions {A},
            // readers [A offline, B online] keep {A} and list only B. Once A reports online, both
            // are listed.
            val updatedExcludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            val readers = action.readers.filter { !updatedExcludedReaders.contains(it.tag) }

            when {
                // NoReaderAvailable keeps directPairUri, so a pair uri set before the list arrived
                // is not lost.
                readers.isEmpty() -> State.NoReaderAvailable(
                    current.info,
                    updatedExcludedReaders,
                    current.directPairUri
                )

                else -> State.SelectReader(current.info, readers, updatedExcludedReaders)
            }
        }

        is Action.NoPaymentConfig -> current

        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.SelectReader -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits until some reader becomes selectable. DirectPair records the uri. That also turns off
     * observeReaderConnectionAvailability for this state, so mutate detaches the checker.
     */
    private fun reduce(
        current: State.NoReaderAvailable,
        action: Action
    ): State = when (action) {
        is Action.NoPaymentConfig -> current

        is Action.AvailableReaders -> {
            // Same filtering as in LoadingReaders. A previously excluded reader becomes selectable
            // as soon as the provider reports it online.
            val updatedExcludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            val readers = action.readers.filter { !updatedExcludedReaders.contains(it.tag) }

            when {
                readers.isNotEmpty() -> State.SelectReader(current.info, readers, updatedExcludedReaders)

                updatedExcludedReaders.size != current.excludedReaders.size ->
                    State.NoReaderAvailable(current.info, updatedExcludedReaders)

                else -> current
            }
        }

        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)

        is Action.SelectReader -> current

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.DirectPair -> State.NoReaderAvailable(
            current.info,
            current.excludedReaders,
            action.uri
        )

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The user picks a reader from the listed ones. Reader list updates rebuild the list with the
     * current exclusions, and an empty result falls back to NoReaderAvailable.
     */
    private fun reduce(
        current: State.SelectReader,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> {
            // The exclusion set is refreshed on each list update, so a recovered reader can
            // reappear while the user is still choosing.
            val updatedExcludedReaders = current.excludedReaders.removeOnlineReaders(action.readers)
            val availableReaders = action.readers.filter {
                !updatedExcludedReaders.contains(it.tag)
            }

            when {
                availableReaders.isEmpty() -> State.NoReaderAvailable(
                    current.info,
                    updatedExcludedReaders
                )

                else -> State.SelectReader(current.info, availableReaders, updatedExcludedReaders)
            }
        }

        is Action.NoPaymentConfig -> current

        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.SelectReader ->
            current.readers.firstOrNull { it.tag == action.tag }
                ?.let {
                    // A known tag reserves that reader. Its info and battery state go into
                    // SelectedReaderInfo, and the exclusion set is carried along. An unknown tag
                    // rebuilds SelectReader with the same list and exclusions.
                    State.ReservingReader(
                        current.info,
                        SelectedReaderInfo(
                            action.tag,
                            it.info,
                            it.batteryState
                        ),
                        current.excludedReaders,
                        it.reader
                    )
                }
                ?: State.SelectReader(current.info, current.readers, current.excludedReaders)

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(current.readerInfoOrNull(), current.info)

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reserved reader to settle. Each reader state selects a waiting, waking,
     * updating or preparing state. If the reader leaves the list, selection starts again without
     * exclusions.
     */
    private fun reduce(
        current: State.ReservingReader,
        action: Action
    ): State =
        when (action) {
            is Action.AvailableReaders -> when {
                // The reserved reader is still listed, so list changes do not disturb the
                // reservation.
                action.readers.any { it.tag == current.readerInfo.tag } -> current

                // The reserved reader disappeared while others remain, so the user chooses again
                // from the full list with no exclusions.
                action.readers.isNotEmpty() -> State.SelectReader(
                    current.info,
                    action.readers,
                    emptySet()
                )

                else -> State.NoReaderAvailable(current.info, emptySet())
            }

            is Action.NotInitialized ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.AuthRequired(translations),
                    current.readerOrNull()
                )

            is Action.UpdateReaderState ->
                when (val state = action.state) {
                    is ReaderState.Connecting ->
                        State.WaitingReaderConnected(
                            current.info,
                            current.readerInfo,
                            current.excludedReaders,
                            clock.timeSinceBoot + WAITING_RECONNECT_DELAY,
                            current.reader
                        )

                    is ReaderState.Invalid, is ReaderState.InTransaction ->
                        State.LoadingReaders(current.info, current.excludedReaders)

                    is ReaderState.Sleeping ->
                        State.WakingUpReader(current.info, current.readerInfo, current.reader)

                    is ReaderState.Updating -> onUpdatingReader(
                        current,
                        current.info,
                        current.readerInfo,
                        current.reader,
                        state
                    )

                    is ReaderState.Configuring -> {
                        // A Configuring reader is waited on like a connecting one, with the same
                        // deadline. The extra true argument marks that configuration was seen.
                        State.WaitingReaderConnected(
                            current.info,
                            current.readerInfo,
                            current.excludedReaders,
                            clock.timeSinceBoot + WAITING_RECONNECT_DELAY,
                            current.reader,
                            true
                        )
                    }

                    is TransactionReaderStates.ReadyForTransaction ->
                        State.Preparing(
                            maybeRequestGratuity(current.info, current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                state.info,
                                state.stats
                            ),
                            current.reader
                        )

                    else -> current
                }

            is Action.NoPaymentConfig -> current
            is Action.ReaderConnectionAvailable -> current
            is Action.BluetoothDisabled -> State.BluetoothDisabled(
                current.readerInfoOrNull(),
                current.info
            )
            is Action.Cancel -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.CanceledByUser(translations),
                current.readerOrNull()
            )

            is Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for the reader to finish connecting or configuring. The deadline in timeoutAt is
     * checked only when a Disconnected update arrives, and no timer drives it.
     */
    private fun reduce(
        current: State.WaitingReaderConnected,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> when {
            // As in ReservingReader: the reader still listed keeps the wait going, other readers
            // send the user back to selection, and no readers give NoReaderAvailable.
            action.readers.any { it.tag == current.readerInfo.tag } -> current

            action.readers.isNotEmpty() -> State.SelectReader(
                current.info,
                action.readers,
                emptySet()
            )

            else -> State.NoReaderAvailable(current.info, emptySet())
        }

        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    when {
                        // Integrated readers never time out here. Example: timeoutAt = 21_000. A
                        // Disconnected update at timeSinceBoot 5_000 stays, and one at 21_000 or
                        // later moves to WaitingReaderTurnedOn with a new deadline.
                        !current.readerInfo.capabilities.isIntegratedReader && clock.timeSinceBoot >= current.timeoutAt ->
                            State.WaitingReaderTurnedOn(
                                current.info,
                                current.readerInfo,
                                current.excludedReaders,
                                clock.timeSinceBoot + WAITING_TURNED_ON_DELAY,
                                current.reader
                            )
                        else -> current
                    }

                is ReaderState.Invalid, is ReaderState.InTransaction ->
                    State.LoadingReaders(current.info, current.excludedReaders)

                is ReaderState.Sleeping ->
                    State.WakingUpReader(current.info, current.readerInfo, current.reader)

                is ReaderState.Updating -> onUpdatingReader(
                    current,
                    current.info,
                    current.readerInfo,
                    current.reader,
                    state
                )

                is ReaderState.Configuring -> State.WaitingReaderConnected(
                    current.info,
                    current.readerInfo,
                    current.excludedReaders,
                    current.timeoutAt,
                    current.reader,
                    true
                )

                is TransactionReaderStates.ReadyForTransaction ->
                    State.Preparing(
                        maybeRequestGratuity(current.info, current.readerInfo.model),
                        SelectedReaderInfo(
                            current.readerInfo.tag,
                            state.info,
                            state.stats
                        ),
                        current.reader
                    )

                else -> current
            }

        is Action.NoPaymentConfig -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(
            current.readerInfoOrNull(),
            current.info
        )
        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for a disconnected external reader to be turned on. If it stays off past the deadline,
     * the reader is excluded and selection starts again.
     */
    private fun reduce(
        current: State.WaitingReaderTurnedOn,
        action: Action
    ): State =
        when (action) {
            is Action.AvailableReaders -> when {
                // The listed reader is still the awaited one, so the wait continues. Otherwise
                // selection is rebuilt, as in the other waiting states.
                action.readers.any { it.tag == current.readerInfo.tag } -> current

                action.readers.isNotEmpty() -> State.SelectReader(
                    current.info,
                    action.readers,
                    emptySet()
                )

                else -> State.NoReaderAvailable(current.info, emptySet())
            }

            is Action.NotInitialized ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.AuthRequired(translations),
                    current.readerOrNull()
                )

            is Action.UpdateReaderState ->
                when (val state = action.state) {
                    is ReaderState.Disconnected ->
                        when {
                            // Past the deadline the tag joins the exclusions, so LoadingReaders
                            // hides this reader until the provider reports it online again.
                            clock.timeSinceBoot >= current.timeoutAt ->
                                State.LoadingReaders(
                                    current.info,
                                    current.excludedReaders + current.readerInfo.tag
                                )
                            else -> current
                        }

                    is ReaderState.Invalid, is ReaderState.InTransaction ->
                        State.LoadingReaders(
                            current.info,
                            current.excludedReaders
                        )

                    is ReaderState.Sleeping ->
                        State.WakingUpReader(current.info, current.readerInfo, current.reader)

                    is ReaderState.Updating -> onUpdatingReader(
                        current,
                        current.info,
                        current.readerInfo,
                        current.reader,
                        state
                    )

                    is TransactionReaderStates.ReadyForTransaction ->
                        State.Preparing(
                            maybeRequestGratuity(current.info, current.readerInfo.model),
                            SelectedReaderInfo(
                                current.readerInfo.tag,
                                state.info,
                                state.stats
                            ),
                            current.reader
                        )

                    else -> current
                }

            is Action.NoPaymentConfig -> current
            is Action.ReaderConnectionAvailable -> current
            is Action.BluetoothDisabled -> State.BluetoothDisabled(
                current.readerInfoOrNull(),
                current.info
            )
            is Action.Cancel -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.CanceledByUser(translations),
                current.readerOrNull()
            )

            is Action.DirectPair -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Reflects a mandatory reader update. Disconnected re-reserves the same reader, and further
     * Updating reports go back through onUpdatingReader.
     */
    private fun reduce(
        current: State.ReaderUpdating,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)

            is ReaderState.Updating -> onUpdatingReader(
                current,
                current.info,
                current.readerInfo,
                current.reader,
                state
            )

            else -> current
        }

        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.DirectPair -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to reboot after an update. RebootTimeout is accepted only here and
     * restarts reader loading with an empty exclusion set. The other reducers send it to their
     * else branch.
     */
    private fun reduce(
        current: State.ReaderRebooting,
        action: Action
    ): State =
        when (action) {
            is Action.NotInitialized -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.AuthRequired(translations),
                current.readerOrNull()
            )

            is Action.AvailableReaders -> current

            is Action.UpdateReaderState -> when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping ->
                    State.WakingUpReader(current.info, current.readerInfo, current.reader)

                is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)

                is ReaderState.Updating -> onUpdatingReader(
                    current,
                    current.info,
                    current.readerInfo,
                    current.reader,
                    state
                )

                is ReaderState.Configuring ->
                    State.WaitingReaderConnected(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        clock.timeSinceBoot + WAITING_RECONNECT_DELAY,
                        current.reader,
                        true
                    )

                is TransactionReaderStates.ReadyForTransaction ->
                    State.Preparing(
                        maybeRequestGratuity(current.info, current.readerInfo.model),
                        SelectedReaderInfo(
                            current.readerInfo.tag,
                            state.info,
                            state.stats
                        ),
                        current.reader
                    )

                else -> current
            }

            is Action.RebootTimeout -> State.LoadingReaders(current.info, emptySet())

            is Action.Cancel -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.CanceledByUser(translations),
                current.readerOrNull()
            )

            is Action.DirectPair -> current
            is Action.ReaderConnectionAvailable -> current
            is Action.BluetoothDisabled -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * After a failed mandatory update, the transaction stays until the reader disconnects, sleeps
     * or reports another update phase.
     */
    private fun reduce(
        current: State.UpdateFailed,
        action: Action
    ): State =
        when (action) {
            is Action.NotInitialized -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.AuthRequired(translations),
                current.readerOrNull()
            )

            is Action.AvailableReaders -> current

            is Action.UpdateReaderState -> when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

                is ReaderState.Sleeping ->
                    State.WakingUpReader(current.info, current.readerInfo, current.reader)

                is ReaderState.InTransaction -> throw IllegalTransitionException(current, action)

                is ReaderState.Updating -> onUpdatingReader(
                    current,
                    current.info,
                    current.readerInfo,
                    current.reader,
                    state
                )

                else -> current
            }

            is Action.Cancel -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                TransactionFailureReason.CanceledByUser(translations),
                current.readerOrNull()
            )

            is Action.DirectPair -> current
            is Action.ReaderConnectionAvailable -> current
            is Action.BluetoothDisabled -> current

            else -> throw IllegalTransitionException(current, action)
        }

    /**
     * Waits for WakeUp, sent by mutate on entry, to take effect. A disconnecting reader restarts
     * selection, and falling asleep again re-reserves it.
     */
    private fun reduce(
        current: State.WakingUpReader,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.AuthRequired(translations),
            current.readerOrNull()
        )

        is Action.AvailableReaders -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected, is ReaderState.Disconnecting ->
                State.LoadingReaders(current.info, emptySet())

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Updating -> onUpdatingReader(
                current,
                current.info,
                current.readerInfo,
                current.reader,
                state
            )

            is TransactionReaderStates.ReadyForTransaction ->
                State.Preparing(
                    maybeRequestGratuity(current.info, current.readerInfo.model),
                    SelectedReaderInfo(
                        current.readerInfo.tag,
                        state.info,
                        state.stats
                    ),
                    current.reader
                )

            else -> current
        }

        is Action.NoPaymentConfig -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> State.BluetoothDisabled(
            current.readerInfoOrNull(),
            current.info
        )
        is Action.Cancel -> State.Failed(
            current.readerInfoOrNull(),
            current.info,
            TransactionFailureReason.CanceledByUser(translations),
            current.readerOrNull()
        )

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader is starting this transaction. From here, Cancel goes through Canceling, which
     * sends a Cancel command to the reader. NotInitialized no longer fails the transaction.
     */
    private fun reduce(
        current: State.Preparing,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized -> current
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is TransactionReaderStates.RequestingGratuity.GratuityNotSupported -> State.GratuityNotSupported(
                    current.info,
                    current.readerInfo,
                    state.requestType,
                    current.reader
                )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates -> onTransactionReaderStatesWhilePreparing(current, state)

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader offered installment options. A selection must match one of them, and reader
     * states can still decline, sleep or disconnect.
     */
    private fun reduce(
        current: State.SelectInstallment,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping ->
                    State.WakingUpReader(current.info, current.readerInfo, current.reader)

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.SelectInstallment -> current.options
            .firstOrNull {
                // An option matches by card type and number of installments. The state stores the
                // reader's own option from the list, and mutate sends that option. No match leaves
                // the state unchanged.
                it.cardType == action.option.cardType &&
                        it.installments == action.option.installments
            }
            ?.let {
                State.SelectingInstallment(
                    current.info,
                    current.readerInfo,
                    it,
                    current.reader
                )
            } ?: current

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to apply the chosen installment. HasFinalAmount moves on to
     * Initializing with the reader's updated transaction.
     */
    private fun reduce(
        current: State.SelectingInstallment,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.HasFinalAmount ->
                    State.Initializing(state.transaction, current.readerInfo, current.reader)

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current

        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the customer's gratuity. Invalid values lead to WrongGratuityValue, gratuity
     * progress is reported without changing state, and the reader may move straight to
     * installments or the final amount.
     */
    private fun reduce(
        current: State.WaitingForGratuity,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current
        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.RequestingGratuity.GratuityValueInvalid ->
                    State.WrongGratuityValue(
                        current.info,
                        current.readerInfo,
                        current.mode,
                        state.error,
                        current.reader
                    )

                is TransactionReaderStates.RequestingGratuity.TippingAmountError ->
                    State.WrongGratuityValue(
                        current.info,
                        current.readerInfo,
                        current.mode,
                        state.error,
                        current.reader
                    )

                is GratuityManager.State.WaitingForGratuity -> {
                    // The in-progress tipping event, when present, is reported from inside the
                    // reducer, since the state itself does not change.
                    state.tippingEvent?.let {
                        reporter.report(
                            TransactionAnalyticsReporter.Event.TippingInProgressEvent(
                                it,
                                current.info,
                                current.readerInfo
                            )
                        )
                    }
                    current
                }

                is GratuityManager.State.GratuityProvided -> {
                    // The completed tipping event carries the reader's status and is reported when
                    // present. The state stays WaitingForGratuity until the reader moves on.
                    state.tippingCompletedEvent?.let {
                        reporter.report(
                            TransactionAnalyticsReporter.Event.TippingCompletedTrackEvent(
                                state.status,
                                it,
                                current.info,
                                current.readerInfo
                            )
                        )
                    }
                    current
                }

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                is TransactionReaderStates.SelectingInstallment ->
                    State.SelectInstallment(
                        state.transaction,
                        current.readerInfo,
                        state.options,
                        current.reader
                    )

                is TransactionReaderStates.HasFinalAmount ->
                    State.Initializing(state.transaction, current.readerInfo, current.reader)

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.SelectGratuity -> {
            // Only the first config for the reader model is looked up. Its apiStyle is replaced by
            // the mode of the selection.
            val gratuityConfig = current.info.paymentConfiguration.gratuityConfigs
                .firstOrNull { it?.readerModel == current.readerInfo.model }

            // Without a config for this reader, the gratuity is submitted with the transaction
            // info unchanged.
            if (gratuityConfig == null) {
                State.SelectingGratuity(
                    current.info,
                    current.readerInfo,
                    current.mode,
                    action.gratuity,
                    action.isFromPreset,
                    current.reader
                )
            } else {
                // A copy is made with the chosen apiStyle. The other fields of the gratuity config
                // stay the same.
                val newGratuityConfig = gratuityConfig.copy(apiStyle = action.mode)

                // The payment configuration is rebuilt field by field, so the transaction info
                // stored in SelectingGratuity uses the new apiStyle for this reader model.
                val paymentConfiguration = PaymentConfiguration(
                    currency = current.info.paymentConfiguration.currency,
                    configs = current.info.paymentConfiguration.configs,
                    accountTypeSelectionEnabled = current.info.paymentConfiguration.accountTypeSelectionEnabled,
                    installmentConfig = current.info.paymentConfiguration.installmentConfig,
                    gratuityConfigs = current.info.paymentConfiguration.gratuityConfigs.map {
                        // Every entry with the reader's model is replaced by the copy of the first
                        // match. Entries for other models, and null entries, stay as they are.
                        // Example: [X with style A, Y] and mode B give [X with style B, Y].
                        when (it?.readerModel) {
                            current.readerInfo.model -> newGratuityConfig
                            else -> it
                        }
                    }
                )

                // mutate validates this gratuity and either sends it or cancels the reader
                // transaction.
                State.SelectingGratuity(
                    current.info.mutate(paymentConfiguration),
                    current.readerInfo, current.mode, action.gratuity, action.isFromPreset,
                    current.reader
                )
            }
        }

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        is Action.SelectAccessibilityMode -> State.PreparingAccessibilityConfiguration(
            current.info,
            current.readerInfo,
            action.mode,
            current.reader
        )

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to accept the gratuity value sent on entry. HasGratuityValue moves to
     * Initializing with the reader's transaction. A repeated CancelGratuity is ignored.
     */
    private fun reduce(
        current: State.CancelingGratuity,
        action: Action
    ): State = when (action) {
        is Action.CancelGratuity, is Action.NotInitialized, is Action.AvailableReaders -> current
        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is GratuityManager.State.HasGratuityValue -> State.Initializing(
                    state.transaction,
                    current.readerInfo,
                    current.reader
                )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The gratuity was sent by mutate. Repeated selections are ignored until the reader answers
     * with an error, installments, the final amount or a decline.
     */
    private fun reduce(
        current: State.SelectingGratuity,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders, is Action.SelectGratuity -> current

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected -> State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader
                )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.RequestingGratuity.GratuityValueInvalid ->
                    State.WrongGratuityValue(
                        current.info,
                        current.readerInfo,
                        current.mode,
                        state.error,
                        current.reader
                    )

                is TransactionReaderStates.RequestingGratuity.TippingAmountError ->
                    State.WrongGratuityValue(
                        current.info,
                        current.readerInfo,
                        current.mode,
                        state.error,
                        current.reader
                    )

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                is TransactionReaderStates.SelectingInstallment ->
                    State.SelectInstallment(
                        state.transaction,
                        current.readerInfo,
                        state.options,
                        current.reader
                    )

                is TransactionReaderStates.HasFinalAmount ->
                    State.Initializing(state.transaction, current.readerInfo, current.reader)

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader cannot take a gratuity. Only CancelGratuity moves forward, to CancelingGratuity,
     * whose entry sends the info back as the gratuity value.
     */
    private fun reduce(
        current: State.GratuityNotSupported,
        action: Action
    ): State = when (action) {
        is Action.CancelGratuity -> State.CancelingGratuity(
            current.info,
            current.readerInfo,
            current.reader
        )

        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.Declined -> State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull()
                )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The last gratuity was rejected. A new selection is submitted directly, and unlike
     * WaitingForGratuity the configuration is not rewritten. A new gratuity request from the
     * reader returns to WaitingForGratuity.
     */
    private fun reduce(
        current: State.WrongGratuityValue,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.SelectGratuity -> State.SelectingGratuity(
            current.info,
            current.readerInfo,
            current.mode,
            action.gratuity,
            action.isFromPreset,
            current.reader
        )

        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected -> State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader
                )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.RequestingGratuity ->
                    State.WaitingForGratuity(
                        current.info, current.readerInfo, state.requestType,
                        state.maxPercentage, state.allowCents, current.reader,
                        getAvailableAccessibilityModes(current.reader)
                    )

                is TransactionReaderStates.Declined ->
                    State.Failed(
                        current.readerInfoOrNull(),
                        current.info,
                        state.reason,
                        current.readerOrNull()
                    )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to start card reading. Its Preparing report decides between asking for
     * a card and a card already presented.
     */
    private fun reduce(
        current: State.Initializing,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader
                )

            is ReaderState.FallingInSleep ->
                State.ReservingReader(
                    current.info,
                    current.readerInfo,
                    emptySet(),
                    current.reader
                )

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            is TransactionReaderStates.Preparing -> when {
                // The card is already there, so the entry mode comes from the reader stats.
                // Otherwise the customer is asked to present a card and sees the reader's
                // accessibility modes.
                state.stats.cardPresenceState?.isCardPresented == true ->
                    State.CardPresented(
                        current.info,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader
                    )
                else -> State.PresentCard(
                    current.info,
                    current.readerInfo,
                    getAvailableAccessibilityModes(current.reader),
                    current.reader
                )
            }

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Asks for a card. A presented card, a PIN request, an accessibility choice or a decline moves
     * the transaction on.
     */
    private fun reduce(
        current: State.PresentCard,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders, is Action.NotInitialized -> current
        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping ->
                    State.WakingUpReader(current.info, current.readerInfo, current.reader)

                is TransactionReaderStates.Declined -> State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull()
                )

                is TransactionReaderStates.Preparing -> when {
                    // A presented card wins over any other change in the report. Its entry mode
                    // comes from the stats.
                    state.stats.cardPresenceState?.isCardPresented == true ->
                        State.CardPresented(
                            current.info,
                            current.readerInfo,
                            state.stats.toCardEntryMode(),
                            current.reader
                        )

                    // The same info instance, compared by reference with ===, means nothing
                    // changed. A different instance replaces the info and keeps the accessibility
                    // modes already shown.
                    state.transaction === current.info -> current
                    else -> State.PresentCard(
                        state.transaction,
                        current.readerInfo,
                        current.availableAccessibilityModes,
                        current.reader
                    )
                }

                is TransactionReaderStates.PinEntrance -> {
                    // A PIN request before any card is recorded as presented is taken as
                    // contactless, and PIN bypass is not offered.
                    State.PinEntrance(
                        current.info,
                        current.readerInfo,
                        CardEntryMode.Contactless,
                        false,
                        state.digits,
                        current.reader
                    )
                }

                else -> current
            }

        is Action.SelectAccessibilityMode -> State.PreparingAccessibilityConfiguration(
            current.info, current.readerInfo, action.mode, current.reader
        )
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to offer settings for the chosen accessibility mode. NotInitialized and
     * AvailableReaders are not listed and so throw here. Cancel and a repeated mode selection are
     * ignored.
     */
    private fun reduce(
        current: State.PreparingAccessibilityConfiguration,
        action: Action
    ): State = when (action) {
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.SelectingAccessibilityMode -> State.AccessibilityConfiguration(
                current.info,
                current.readerInfo,
                state.mode,
                state.configs,
                current.reader
            )

            is TransactionReaderStates.Preparing -> when {
                // The customer presented a card during accessibility setup, so setup is left for
                // CardPresented.
                state.stats.cardPresenceState?.isCardPresented == true ->
                    State.CardPresented(
                        current.info,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader
                    )

                // An unchanged info instance keeps waiting. A new one returns to PresentCard with
                // the modes read from the reader again.
                state.transaction === current.info -> current
                else -> State.PresentCard(
                    state.transaction,
                    current.readerInfo,
                    getAvailableAccessibilityModes(current.reader),
                    current.reader
                )
            }

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            is TransactionReaderStates.RequestingGratuity ->
                State.WaitingForGratuity(
                    current.info.mutate(
                        current.accessibilityMode,
                        HighContrastModeType.HighContrastWhiteOnBlue
                    ), current.readerInfo, state.requestType, state.maxPercentage,
                    state.allowCents, current.reader, getAvailableAccessibilityModes(current.reader)
                )

            else -> current
        }

        is Action.SelectAccessibilityMode,
        is Action.Cancel,
        is Action.ReaderConnectionAvailable,
        is Action.BluetoothDisabled,
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader's settings for the mode are shown. The user configures them or cancels the
     * configuration, and either choice sends the matching command through mutate.
     */
    private fun reduce(
        current: State.AccessibilityConfiguration,
        action: Action
    ): State = when (action) {
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )
            else -> current
        }


        is Action.SelectAccessibilityMode -> current

        is Action.ConfigureAccessibilityMode -> State.ConfiguringAccessibilityMode(
            current.info, current.readerInfo,
            current.accessibilityMode, action.configuration, current.reader
        )
        is Action.CancelAccessibilityConfiguration -> State.CancelingAccessibilityMode(
            current.info, current.readerInfo, current.reader
        )
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to restart the transaction with the configured mode. On
     * TransactionStarted the info records the mode and goes back to Preparing without a new Start
     * command.
     */
    private fun reduce(
        current: State.ConfiguringAccessibilityMode,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.TransactionStarted -> {
                // The when has no else, so these two branches cover every AccessibilityModeType.
                // The high-contrast configuration chosen by the user is stored as a
                // HighContrastModeType.
                val info = when (current.accessibilityMode) {
                    AccessibilityModeType.HighContrast -> current.info.mutate(
                        current.accessibilityMode,
                        current.accessibilityConfiguration as HighContrastModeType
                    )
                    // Speech mode records the mode with the white-on-blue high-contrast type.
                    AccessibilityModeType.Speech -> {
                        current.info.mutate(
                            current.accessibilityMode,
                            HighContrastModeType.HighContrastWhiteOnBlue
                        )
                    }
                }
                // Gratuity is checked again, because the info changed and Preparing will ask the
                // reader for it.
                val updatedInfo = maybeRequestGratuity(info, current.readerInfo.model)
                State.Preparing(
                    updatedInfo,
                    current.readerInfo,
                    current.reader
                )
            }

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to drop accessibility configuration. TransactionStarted returns to
     * Preparing with the original info, and mutate does not send Start again.
     */
    private fun reduce(
        current: State.CancelingAccessibilityMode,
        action: Action
    ): State = when (action) {
        is Action.NotInitialized, is Action.AvailableReaders -> current

        is Action.UpdateReaderState -> when (action.state) {
            is ReaderState.Disconnected ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.TransactionStarted ->
                State.Preparing(
                    maybeRequestGratuity(current.info, current.readerInfo.model),
                    current.readerInfo,
                    current.reader
                )

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The reader asked which payment application to use. appIndex must lie within apps, since List
     * indexing throws otherwise. A disconnect here restarts reader loading instead of
     * re-reserving.
     */
    private fun reduce(
        current: State.PaymentAppList,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders, is Action.NotInitialized -> current
        is Action.SelectPaymentsApp -> State.SelectingPaymentApp(
            current.info,
            current.readerInfo,
            current.cardEntryMode,
            current.apps[action.appIndex],
            current.reader
        )
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.LoadingReaders(current.info, emptySet())

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionReaderStates.Authorizing ->
                State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

            is TransactionsInitializer.State.SelectExtApp -> State.PaymentAppList(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.apps,
                current.reader
            )

            is TransactionReaderStates.Validating ->
                State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            else -> current
        }

        is Action.Cancel -> State.Canceling(
            current.info,
            current.readerInfo,
            current.reader
        )

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the reader to accept the chosen application. Initialized returns to CardPresented
     * with the same entry mode.
     */
    private fun reduce(
        current: State.SelectingPaymentApp,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders, is Action.NotInitialized -> current
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Disconnected ->
                State.LoadingReaders(current.info, emptySet())

            is ReaderState.FallingInSleep ->
                State.ReservingReader(current.info, current.readerInfo, emptySet(), current.reader)

            is ReaderState.Sleeping ->
                State.WakingUpReader(current.info, current.readerInfo, current.reader)

            is TransactionsInitializer.State.Initialized -> State.CardPresented(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.reader
            )

            is TransactionReaderStates.Authorizing ->
                State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

            is TransactionReaderStates.Validating ->
                State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)

        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * A card is on the reader. Preparing reports keep the entry mode and info current, and the
     * reader can move to authorization, app choice, PIN or decline.
     */
    private fun reduce(
        current: State.CardPresented,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders, is Action.NotInitialized -> current
        is Action.UpdateReaderState ->
            when (val state = action.state) {
                is ReaderState.Disconnected -> State.LoadingReaders(current.info, emptySet())
                is ReaderState.FallingInSleep ->
                    State.ReservingReader(
                        current.info,
                        current.readerInfo,
                        emptySet(),
                        current.reader
                    )

                is ReaderState.Sleeping -> State.WakingUpReader(
                    current.info,
                    current.readerInfo,
                    current.reader
                )

                is TransactionReaderStates.Authorizing -> State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

                is TransactionReaderStates.Validating -> State.Authorizing(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.reader
                )

                is TransactionsInitializer.State.SelectExtApp -> State.PaymentAppList(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.apps,
                    current.reader
                )

                is TransactionReaderStates.Declined -> State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    state.reason,
                    current.readerOrNull()
                )

                is TransactionReaderStates.Preparing -> when {
                    // The card is no longer seen, so the customer is asked to present one again.
                    state.stats.cardPresenceState?.isCardPresented != true ->
                        State.PresentCard(
                            current.info,
                            current.readerInfo,
                            getAvailableAccessibilityModes(current.reader),
                            current.reader
                        )

                    // The card changed how it was read. Example: Chip reported after Magstripe
                    // rebuilds CardPresented with Chip.
                    state.stats.toCardEntryMode() != current.cardEntryMode ->
                        State.CardPresented(
                            current.info,
                            current.readerInfo,
                            state.stats.toCardEntryMode(),
                            current.reader
                        )

                    // Same mode and same info instance means nothing changed. A new info instance
                    // is adopted and the entry mode kept.
                    state.transaction === current.info -> current

                    else -> State.CardPresented(
                        state.transaction,
                        current.readerInfo,
                        current.cardEntryMode,
                        current.reader
                    )
                }

                is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.configuration.pinByPassSupport == PinByPassSupported.Supported && current.cardEntryMode == CardEntryMode.Chip,
                    state.digits,
                    current.reader
                )

                else -> current
            }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * PIN entry is in progress. Sleep or disconnect fails the transaction with ReaderDisconnected
     * instead of reconnecting, and NotInitialized or AvailableReaders are not accepted here.
     */
    private fun reduce(
        current: State.PinEntrance,
        action: Action
    ): State = when (action) {
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Sleeping ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is ReaderState.Disconnected ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.Authorizing -> State.Authorizing(
                state.transaction,
                current.readerInfo,
                current.cardEntryMode,
                current.reader
            )

            is TransactionReaderStates.Preparing -> State.Authorizing(
                state.transaction,
                current.readerInfo,
                current.cardEntryMode,
                current.reader
            )

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.canSkipPin,
                state.digits,
                current.reader
            )

            is TransactionReaderStates.Validating -> State.Authorizing(
                state.transaction,
                current.readerInfo,
                current.cardEntryMode,
                current.reader
            )

            is TransactionReaderStates.WrongPin ->
                State.WrongPinEntered(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    state.lastAttempt,
                    current.canSkipPin,
                    current.reader
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The last PIN was wrong. The next PinEntrance report returns to entry, keeping whether the
     * PIN can be skipped. Losing the reader fails the transaction.
     */
    private fun reduce(
        current: State.WrongPinEntered,
        action: Action
    ): State = when (action) {
        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Sleeping ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is ReaderState.Disconnected ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.canSkipPin,
                state.digits,
                current.reader
            )

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            else -> current
        }

        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The payment is with the processor. Cancel is ignored from here, and a lost reader fails the
     * transaction. The reader's reports lead to signature, approval, completion, card removal or a
     * return to card entry.
     */
    private fun reduce(
        current: State.Authorizing,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Sleeping, is ReaderState.Disconnected ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.Preparing -> when {
                // The reader went back to card reading, so the transaction returns to
                // CardPresented or PresentCard with the reader's transaction info.
                state.stats.cardPresenceState?.isCardPresented == true ->
                    State.CardPresented(
                        state.transaction,
                        current.readerInfo,
                        state.stats.toCardEntryMode(),
                        current.reader
                    )

                else -> State.PresentCard(
                    state.transaction,
                    current.readerInfo,
                    getAvailableAccessibilityModes(current.reader),
                    current.reader
                )
            }

            is TransactionReaderStates.PinEntrance -> State.PinEntrance(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                false,
                state.digits,
                current.reader
            )

            is TransactionReaderStates.Declined -> State.Failed(
                current.readerInfoOrNull(),
                current.info,
                state.reason,
                current.readerOrNull()
            )

            is TransactionReaderStates.SignatureRequired -> {
                // The card details for the signature screen come from the reader's payload.
                val cardInfo = CardInfo(
                    state.payload.cardHolderName,
                    state.payload.cardLastDigits,
                    state.payload.cardType
                )

                State.RequireSignature(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    cardInfo,
                    state.merchantInfo,
                    current.reader
                )
            }

            is TransactionReaderStates.Completing -> State.Completed(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.payload.toResult(),
                state.payload,
                current.reader
            )

            is TransactionReaderStates.ApprovedMessage -> State.Approved(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.payload.toResult(),
                state.payload,
                current.reader
            )

            is TransactionReaderStates.RemoveCard ->
                when (state.stats.cardPresenceState) {
                    // Removal is asked for only when the card is inserted. Any other card presence
                    // leaves the state unchanged.
                    CardPresenceState.CardInserted -> State.RemoveCard(
                        current.info,
                        current.readerInfo,
                        current.cardEntryMode,
                        state.payload,
                        current.reader
                    )
                    else -> current
                }

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the customer's signature. Uploading it moves to UploadingSignature, whose entry
     * sends it once. Cancel is still possible here.
     */
    private fun reduce(
        current: State.RequireSignature,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> State.Canceling(current.info, current.readerInfo, current.reader)
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UploadSignature -> State.UploadingSignature(
            current.info,
            current.readerInfo,
            current.cardEntryMode,
            action.signature,
            current.reader
        )

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Sleeping, is ReaderState.Disconnected ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The signature was sent, and Cancel is ignored from here. The reader's result leads to
     * Completed, Approved or RemoveCard.
     */
    private fun reduce(
        current: State.UploadingSignature,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Sleeping, is ReaderState.Disconnected ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.ReaderDisconnected(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            is TransactionReaderStates.Completing -> State.Completed(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.payload.toResult(),
                state.payload,
                current.reader
            )

            is TransactionReaderStates.ApprovedMessage -> State.Approved(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                state.payload.toResult(),
                state.payload,
                current.reader
            )

            is TransactionReaderStates.RemoveCard ->
                when (state.stats.cardPresenceState) {
                    // As in Authorizing, removal is asked for only when the card is inserted.
                    CardPresenceState.CardInserted -> State.RemoveCard(
                        current.info,
                        current.readerInfo,
                        current.cardEntryMode,
                        state.payload,
                        current.reader
                    )
                    else -> current
                }

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * The payment is approved. Losing the reader completes the transaction with the stored
     * payload, and Completing also uses the stored payload rather than the reader's.
     */
    private fun reduce(
        current: State.Approved,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected ->
                State.Completed(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.payload.toResult(),
                    current.payload,
                    current.reader
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            is TransactionReaderStates.Completing -> State.Completed(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.payload.toResult(),
                current.payload,
                current.reader
            )

            is TransactionReaderStates.RemoveCard ->
                when (state.stats.cardPresenceState) {
                    // An inserted card is asked to be removed before completion, using the payload
                    // of the reader's report.
                    CardPresenceState.CardInserted -> State.RemoveCard(
                        current.info,
                        current.readerInfo,
                        current.cardEntryMode,
                        state.payload,
                        current.reader
                    )
                    else -> current
                }

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Waits for the card to leave. Any disconnect or sleep, or a Completing report, finishes with
     * the stored payload.
     */
    private fun reduce(
        current: State.RemoveCard,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.Sleeping, is ReaderState.FallingInSleep, is ReaderState.Disconnected ->
                State.Completed(
                    current.info,
                    current.readerInfo,
                    current.cardEntryMode,
                    current.payload.toResult(),
                    current.payload,
                    current.reader
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            is TransactionReaderStates.Completing -> State.Completed(
                current.info,
                current.readerInfo,
                current.cardEntryMode,
                current.payload.toResult(),
                current.payload,
                current.reader
            )

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * A cancel was sent to the reader. Losing the reader ends as canceled by the user, while a
     * decline or completion from the reader takes priority with its own result.
     */
    private fun reduce(
        current: State.Canceling,
        action: Action
    ): State = when (action) {
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        is Action.UpdateReaderState -> when (val state = action.state) {
            is ReaderState.FallingInSleep, is ReaderState.Disconnected, is ReaderState.Sleeping ->
                State.Failed(
                    current.readerInfoOrNull(),
                    current.info,
                    TransactionFailureReason.CanceledByUser(translations),
                    current.readerOrNull()
                )

            is TransactionReaderStates.Declined ->
                State.Failed(current.readerInfoOrNull(), current.info, state.reason, current.readerOrNull())

            is TransactionReaderStates.Completing -> State.Completed(
                current.info,
                current.readerInfo,
                state.stats.toCardEntryMode(),
                state.payload.toResult(),
                state.payload,
                current.reader
            )

            else -> current
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Completed ends the transaction. Reader updates and the listed actions are ignored, and
     * anything else throws.
     */
    private fun reduce(
        current: State.Completed,
        action: Action
    ): State = when (action) {
        is Action.UpdateReaderState -> current
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Failed ends the transaction until CompleteFailedTransaction, which moves to a state whose
     * entry tells the reader, if any, to complete this transaction.
     */
    private fun reduce(
        current: State.Failed,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> current
        is Action.Cancel -> current
        is Action.ReaderConnectionAvailable -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        is Action.SelectReader -> current

        is Action.CompleteFailedTransaction -> {
            // Every field is copied, so the failure reason and the reader stay available after
            // completion.
            State.CompletingFailedTransaction(
                readerInfo = current.readerInfo,
                info = current.info,
                reason = current.reason,
                reader = current.reader
            )
        }

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Final state after a failure. The listed actions are ignored and every other action throws.
     */
    private fun reduce(
        current: State.CompletingFailedTransaction,
        action: Action
    ): State = when (action) {
        is Action.AvailableReaders -> current
        is Action.UpdateReaderState -> current
        is Action.Cancel -> current
        is Action.BluetoothDisabled -> current
        is Action.DirectPair -> current
        is Action.CompleteFailedTransaction -> current
        is Action.SelectReader -> current

        else -> throw IllegalTransitionException(current, action)
    }

    /**
     * Single entry point for all input, from callers and from the observers alike. The reducer's
     * result becomes the new state inside update.
     */
    override fun action(action: Action) {
        _state.update { old ->
            val new = reduce(old, action)
            // Every action is logged with both states, including actions that leave the state
            // unchanged.
            logger.d("State: $old -> $new. Action: $action")
            new
        }
    }

    /**
     * Reads the update progress. It is called only for a Started phase of a mandatory update, and
     * any status other than InProgress is treated as a broken invariant.
     */
    private fun CardReaderStats.toUpdateProgress(): Double {
        val updateStatus = this.updateStatus
        if (updateStatus is ReaderUpdateStatus.InProgress) {
            return updateStatus.progress
        } else {
            throw AssertionError("Unsupported reader update status $updateStatus")
        }
    }
}

/**
 * Turns the reported card presence into an entry mode. Most callers call it only after
 * isCardPresented is true, and the states without a card throw.
 */
private fun CardReaderStats.toCardEntryMode(): CardEntryMode = when (cardPresenceState) {
    CardPresenceState.Unknown, null -> throw AssertionError()
    CardPresenceState.NotPresented -> throw AssertionError()
    CardPresenceState.CardInserted -> CardEntryMode.Chip
    CardPresenceState.CardSwiped -> CardEntryMode.Magstripe
    CardPresenceState.CtlsCardRead -> CardEntryMode.Contactless
}

/**
 * Added to clock.timeSinceBoot to form the deadline for a connecting or configuring reader, in the
 * clock's own unit. Example: at 1_000 the deadline is 21_000.
 */
private const val WAITING_RECONNECT_DELAY = 20_000L

/**
 * Added to clock.timeSinceBoot for how long a disconnected external reader may stay off before it
 * is excluded, in the clock's own unit.
 */
private const val WAITING_TURNED_ON_DELAY = 20_000L

/**
 * Removes from the exclusion set every reader listed as online; tags not in the set have no
 * effect. Example: {A, B} with an online A gives {B}.
 */
private fun Set<String>.removeOnlineReaders(readers: List<AvailableReader>): Set<String> =
    this - readers.asSequence()
        .filter { it.isOnline }
        .map { it.tag }

/**
 * True for the states that handle reader list updates. mutate attaches the provider observer when
 * this becomes true and detaches it when it becomes false.
 */
private val State.observeReadersProvider: Boolean
    get() = when (this) {
        is State.LoadingReaders -> true
        is State.NoReaderAvailable -> true
        is State.SelectReader -> true
        is State.ReservingReader -> true
        is State.WaitingReaderConnected -> true
        is State.WaitingReaderTurnedOn -> true
        else -> false
    }

/**
 * True for the states that react to connection availability. NoReaderAvailable stops listening
 * once a direct pair uri is stored. mutate switches the checker observer on the edges of this
 * flag.
 */
private val State.observeReaderConnectionAvailability: Boolean
    get() = when (this) {
        is State.BluetoothDisabled -> true
        is State.LoadingReaders -> true
        is State.NoReaderAvailable -> directPairUri == null
        is State.ReservingReader -> true
        is State.SelectReader -> true
        is State.WakingUpReader -> true
        is State.WaitingReaderConnected -> true
        is State.WaitingReaderTurnedOn -> true
        else -> false
    }

/**
 * An action the transaction does not take in its state. An AssertionError, so catch blocks for
 * Exception let it through.
 */
internal class IllegalTransitionException(state: Transaction.State, action: Transaction.Action) :
    AssertionError("Invalid action $action in state $state")
