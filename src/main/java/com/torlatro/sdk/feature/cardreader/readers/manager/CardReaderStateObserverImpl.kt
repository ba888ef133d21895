/*
 * Merges one reader's low-level ReaderState stream and the transactions manager's state into a
 * single CardReaderState for one reader tag. Both observers wrap incoming states as Actions and
 * call action(), which updates the MutableState through reduce. reduce first dispatches on the
 * action type, then on the reader state's class, and often sends a display or connection command
 * to the reader as a side effect. mutate, handed to MutableState.create, receives each old and new
 * state pair. It detaches both observers on a disabled disconnect, schedules a reconnect on a
 * plain one, and reports every pair to analytics.
 */
package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.sdk.feature.cardreader.readers.manager.CardReaderStateObserver.Action
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.ReaderSoftwareUpdateState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.R
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderBatteryState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage
import com.torlatro.sdk.feature.cardreader.readers.update.ReaderUpdateAnalyticsReporter
import com.torlatro.sdk.meta.Platform

import java.util.concurrent.TimeUnit

/**
 * tag is copied into every produced state and also names this reader's reconnect task; info seeds
 * the initial Disconnected state.
 */
internal class CardReaderStateObserverImpl(
    tag: String,
    private val info: CardReaderInfo,
    override val reader: Reader,
    private val storage: ReadersStorage,
    private val translations: Translations,
    private val reporter: ReaderUpdateAnalyticsReporter,
    private val eventsLoop: EventsLoop,
    private val transactionsManager: TransactionsManager
) : CardReaderStateObserver, StateObserver<ReaderState> {

    /**
     * The name is fixed per tag, so mutate can cancel a pending reconnect for this reader before
     * scheduling a new one.
     */
    private val reconnectTask = "reconnect-task-$tag"

    /**
     * Starts as Disconnected for this tag and info; this::mutate is registered as the callback
     * that receives old and new states.
     */
    override val state = MutableState.create<CardReaderState>(CardReaderState.Disconnected(tag, info), this::mutate)

    /**
     * Feeds transactions-manager states into the same action path as reader states, so one reducer
     * handles both.
     */
    private val transactionsManagerObserver = object : StateObserver<TransactionsManager.State> {
        override fun onNext(state: TransactionsManager.State) {
            action(Action.TransactionsManagerStateChanged(state))
        }
    }

    /**
     * Both observers run on eventsLoop and are removed only in mutate, once a disabled
     * Disconnected state is produced.
     */
    init {
        reader.state.addObserver(this, eventsLoop)
        transactionsManager.state.addObserver(transactionsManagerObserver, eventsLoop)
    }

    /**
     * Sends exactly one display command, then rebuilds the Connected state; current must already
     * be Connected.
     */
    private fun onConfigured(current: CardReaderState, configured: ReaderState.Configured): CardReaderState {
        when {
            // The update check comes first, so a card presented during an update still gets the
            // updating screen.
            configured.stats.updateStatus is ReaderUpdateStatus.InProgress -> {
                reader.command(
                    ManagerReaderCommand.SetUpdating(
                        translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.reader_display_idle_mode
                        ),
                        ReaderPrompt.Hello
                    )
                )
            }
            // A null cardPresenceState counts as no card.
            configured.stats.cardPresenceState?.isCardPresented == true -> {
                reader.command(
                    ManagerReaderCommand.SetWaitingAmount(
                        translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.reader_display_card_ok
                        ),
                        ReaderPrompt.WaitingForAmount
                    )
                )
            }
            else -> {
                reader.command(
                    ManagerReaderCommand.SetReadyState(
                        current.shouldShowIdle(),
                        translations.translate(
                            Translations.LocaleSource.Account,
                            R.string.reader_display_idle_mode
                        ),
                        ReaderPrompt.Hello
                    )
                )
            }
        }
        // If current is not Connected, an AssertionError is thrown, but the display command above
        // has already been sent.
        val connected = current as? CardReaderState.Connected ?: throw AssertionError("Should never happen")
        // Battery and update state come from the previous Connected state; configuring and
        // inTransaction are not passed, so they do not carry over.
        return CardReaderState.Connected(
            current.tag,
            configured.info,
            current.hasActiveTransaction,
            connected.batteryState,
            connected.updateState,
            reader = reader
        )
    }

    /**
     * From any non-Connected state, battery and update state start as Unknown, because there is no
     * earlier Connected state to copy them from.
     */
    private fun onConfiguring(current: CardReaderState, configuring: ReaderState.Configuring): CardReaderState =
        when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                current.tag,
                configuring.info,
                current.hasActiveTransaction,
                current.batteryState,
                current.updateState,
                configuring = true,
                reader = reader
            )
            else -> CardReaderState.Connected(
                current.tag,
                configuring.info,
                current.hasActiveTransaction,
                ReaderBatteryState.Unknown,
                ReaderSoftwareUpdateState.Unknown,
                configuring = true,
                reader = reader
            )
        }

    /**
     * Keeps tag, info and the active-transaction flag; disabled is not set here, unlike in
     * onInvalid and Destroy.
     */
    private fun onDisconnected(current: CardReaderState): CardReaderState =
        CardReaderState.Disconnected(current.tag, current.info, current.hasActiveTransaction)

    /**
     * A Completed transaction makes the reader stop the transaction, yet the returned state still
     * has inTransaction = true. current must be Connected or an AssertionError is thrown.
     */
    private fun onInTransaction(current: CardReaderState, transaction: ReaderState.InTransaction): CardReaderState {
        if (transaction is TransactionReaderStates.Completed) reader.command(ManagerReaderCommand.StopTransaction)

        val connected = current as? CardReaderState.Connected ?: throw AssertionError("Should never happen")
        return CardReaderState.Connected(
            current.tag,
            transaction.info,
            current.hasActiveTransaction,
            transaction.stats.batteryState,
            connected.updateState,
            inTransaction = true,
            reader = reader
        )
    }

    /**
     * Disconnects the reader and returns a disabled Disconnected state; the reduce guard then
     * freezes it and mutate detaches both observers.
     */
    private fun onInvalid(current: CardReaderState, invalid: ReaderState.Invalid): CardReaderState {
        reader.command(ManagerReaderCommand.Disconnect)
        return CardReaderState.Disconnected(current.tag, current.info, current.hasActiveTransaction, disabled = true)
    }

    /**
     * Stores the reader's reported info under its tag and leaves the observed state unchanged.
     */
    private fun onNotConfigured(current: CardReaderState, configured: ReaderState.NotConfigured): CardReaderState {
        storage.replace(current.tag, configured.info)
        return current
    }

    /**
     * Only a present card triggers a command here. The result is always Connected with update
     * state UpToDate; configuring and inTransaction are not carried over.
     */
    private fun onReady(current: CardReaderState, ready: ReaderState.Ready): CardReaderState {
        if (ready.stats.cardPresenceState?.isCardPresented == true) {
            reader.command(
                ManagerReaderCommand.SetWaitingAmount(
                    translations.translate(
                        Translations.LocaleSource.Account,
                        R.string.reader_display_card_ok
                    ),
                    ReaderPrompt.WaitingForAmount
                )
            )
        }
        return CardReaderState.Connected(
            current.tag,
            ready.info,
            current.hasActiveTransaction,
            ready.stats.batteryState,
            ReaderSoftwareUpdateState.UpToDate, reader = reader
        )
    }

    private fun onSleeping(current: CardReaderState): CardReaderState =
        CardReaderState.Sleeping(current.tag, current.info, current.hasActiveTransaction)

    /**
     * Asks the reader for its info and leaves the observed state unchanged.
     */
    private fun onUnknown(current: CardReaderState): CardReaderState {
        reader.command(ManagerReaderCommand.GetInfo)
        return current
    }

    /**
     * The failure error is stamped with the current time since boot.
     */
    private fun onUpdateFailed(current: CardReaderState, failed: UpdateReaderStates.Failed): CardReaderState =
        CardReaderState.Connected(
            current.tag,
            failed.info,
            current.hasActiveTransaction,
            failed.stats.batteryState,
            ReaderSoftwareUpdateState.Failed(failed.error, Platform.clock.timeSinceBoot),
            reader = reader
        )

    /**
     * Rebooting is stamped with the time since boot.
     */
    private fun onUpdateReboot(current: CardReaderState, rebooting: UpdateReaderStates.Rebooting): CardReaderState =
        CardReaderState.Connected(
            current.tag,
            rebooting.info,
            current.hasActiveTransaction,
            rebooting.stats.batteryState,
            ReaderSoftwareUpdateState.Rebooting(Platform.clock.timeSinceBoot),
            reader = reader
        )

    /**
     * Started must carry an InProgress status, or an AssertionError is thrown. Its progress and
     * the time since boot go into the update state.
     */
    private fun onUpdateStarted(current: CardReaderState, started: UpdateReaderStates.Started): CardReaderState {
        val updateStatus = started.stats.updateStatus
        if (updateStatus !is ReaderUpdateStatus.InProgress) throw AssertionError()
        return CardReaderState.Connected(
            current.tag,
            started.info,
            current.hasActiveTransaction,
            started.stats.batteryState,
            ReaderSoftwareUpdateState.InProgress(updateStatus.progress, Platform.clock.timeSinceBoot),
            reader = reader
        )
    }

    /**
     * The mirror of onReady: with no card (a null state counts as no card) the display is reset to
     * ready, and with a card no command is sent.
     */
    private fun onWaitingForAmount(current: CardReaderState, amount: ReaderState.WaitingForAmount): CardReaderState {
        if (amount.stats.cardPresenceState?.isCardPresented != true) reader.command(
            ManagerReaderCommand.SetReadyState(
                current.shouldShowIdle(),
                translations.translate(
                    Translations.LocaleSource.Account,
                    R.string.reader_display_idle_mode
                ),
                ReaderPrompt.Hello
            )
        )

        return CardReaderState.Connected(
            current.tag,
            amount.info,
            current.hasActiveTransaction,
            amount.stats.batteryState,
            ReaderSoftwareUpdateState.UpToDate, reader = reader
        )
    }

    /**
     * Destroy has the same effect as an Invalid reader state: disconnect, then a disabled state
     * that ends all further reduction.
     */
    private fun reduce(current: CardReaderState, destroy: Action.Destroy): CardReaderState {
        reader.command(ManagerReaderCommand.Disconnect)
        return CardReaderState.Disconnected(current.tag, current.info, current.hasActiveTransaction, disabled = true)
    }

    /**
     * False only when a transaction is active on a DatecsV3 reader. For example, an active
     * transaction on DatecsV3 gives false, the same transaction on another model gives true, and
     * no active transaction gives true.
     */
    private fun CardReaderState.shouldShowIdle(): Boolean = !hasActiveTransaction || info.model != ReaderModel.DatecsV3

    /**
     * Every action, from either observer or from a caller, goes through state.update, so reduce
     * always receives the state it replaces.
     */
    override fun action(action: Action) {
        state.update { old -> reduce(old, action) }
    }

    /**
     * Only Disconnected states trigger side effects here. In every case the old and new pair is
     * then passed to the reporter.
     */
    internal fun mutate(old: CardReaderState, state: CardReaderState) {
        when {
            // A disabled disconnect detaches both observers, so this observer receives no further
            // reader or transaction states.
            state is CardReaderState.Disconnected -> if (state.disabled) {
                reader.state.removeObserver(this)
                transactionsManager.state.removeObserver(transactionsManagerObserver)
            } else {
                // Cancelling first keeps at most one pending reconnect for this tag when several
                // disconnects arrive within one second.
                eventsLoop.cancel(reconnectTask)
                eventsLoop.schedule(reconnectTask, 1L, TimeUnit.SECONDS) {
                    action(Action.Reconnect)
                }
            }
        }

        reporter.report(old, state)
    }

    internal fun reduce(current: CardReaderState, action: Action): CardReaderState {
        // A disabled Disconnected state is terminal: every later action returns it unchanged, so
        // events after Destroy or Invalid do nothing.
        if (current is CardReaderState.Disconnected && current.disabled) return current
        return when (action) {
            is Action.StateChanged -> reduce(current, action)
            is Action.Destroy -> reduce(current, action)
            is Action.Reconnect -> reduce(current, action)
            is Action.TransactionsManagerStateChanged -> reduce(current, action)
        }
    }

    /**
     * Reader states enter the same action path as external actions.
     */
    override fun onNext(state: ReaderState): Unit = action(Action.StateChanged(state))

    /**
     * Runs when the delayed task fires and connects only if the state is still Disconnected; a
     * disabled state never gets here because of the guard in reduce.
     */
    private fun reduce(current: CardReaderState, reconnect: Action.Reconnect): CardReaderState {
        if (current is CardReaderState.Disconnected) reader.command(ManagerReaderCommand.Connect)
        return current
    }

    /**
     * A transaction counts as active only for HasTransaction with a non-empty active collection;
     * any other manager state clears the flag. Each variant is rebuilt with only that flag
     * changed.
     */
    private fun reduce(current: CardReaderState, changed: Action.TransactionsManagerStateChanged): CardReaderState {
        val hasActiveTransaction = when (val stateWithHasActiveTransaction = changed.state) {
            is TransactionsManager.State.HasTransaction -> stateWithHasActiveTransaction.active.isNotEmpty()
            else -> false
        }
        return when (current) {
            is CardReaderState.Connected -> CardReaderState.Connected(
                current.tag,
                current.info,
                hasActiveTransaction,
                current.batteryState,
                current.updateState,
                inTransaction = current.inTransaction,
                configuring = current.configuring,
                reader = reader
            )
            is CardReaderState.Disconnected ->
                CardReaderState.Disconnected(current.tag, current.info, hasActiveTransaction, current.disabled)
            is CardReaderState.Sleeping -> CardReaderState.Sleeping(current.tag, current.info, hasActiveTransaction)
        }
    }

    /**
     * Initial is handled like Disconnected, and the first matching branch wins. Reader states not
     * listed leave the current state unchanged.
     */
    private fun reduce(current: CardReaderState, changed: Action.StateChanged): CardReaderState {
        return when (changed.state) {
            is ReaderState.Initial,
            is ReaderState.Disconnected -> onDisconnected(current)
            is ReaderState.Sleeping -> onSleeping(current)
            is ReaderState.Unknown -> onUnknown(current)
            is ReaderState.NotConfigured -> onNotConfigured(current, changed.state)
            is ReaderState.Configuring -> onConfiguring(current, changed.state)
            is ReaderState.Configured -> onConfigured(current, changed.state)

            is ReaderState.Ready -> onReady(current, changed.state)
            is ReaderState.WaitingForAmount -> onWaitingForAmount(current, changed.state)
            is UpdateReaderStates.Started -> onUpdateStarted(current, changed.state)
            is UpdateReaderStates.Failed -> onUpdateFailed(current, changed.state)
            is UpdateReaderStates.Rebooting -> onUpdateReboot(current, changed.state)

            is ReaderState.InTransaction -> onInTransaction(current, changed.state)

            is ReaderState.Invalid -> onInvalid(current, changed.state)
            else -> current
        }
    }
}
