package com.torlatro.sdk.feature.cardreader.readers.manager

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.TransactionsManager
import com.torlatro.sdk.feature.cardreader.payment.accessibility.PaymentsAccessibilityManager
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.Action
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager.State
import com.torlatro.sdk.feature.cardreader.readers.pairing.PairingManager
import com.torlatro.sdk.feature.cardreader.readers.pairing.V3ReaderBetaFlagManager
import com.torlatro.sdk.feature.cardreader.readers.storage.ReadersStorage

/**
 * Keeps the paired readers of the signed-in user: restores them from storage once the user config
 * is known, adds the ones pairing saves, forgets the ones the user removes. Each reader gets a
 * [CardReaderStateObserver] and is registered with every reader state manager while it is kept.
 */
internal class ReadersManagerImpl(
    private val readerStateManagers: List<ReaderStateManager>,
    override val transactionsManager: TransactionsManager,
    private val availableReadersHolder: AvailableReadersHolder,
    override val paymentAccessibilityManager: PaymentsAccessibilityManager,
    private val storage: ReadersStorage,
    private val readerFactory: (String, CardReaderInfo) -> Reader,
    private val observerFactory: (String, CardReaderInfo, Reader) -> CardReaderStateObserver,
    pairingManagerFactory: (ReadersManager) -> PairingManager,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    private val loop: EventsLoop,
    private val v3ReaderBetaFlagManager: V3ReaderBetaFlagManager,
) : ReadersManager {

    private val logger = Log.ReadersManager

    override val pairingManager: PairingManager by lazy { pairingManagerFactory(this) }

    override val state = MutableState.create<State>(State.Initial, ::mutate)

    private val userConfigObserver = StateObserver<UserConfig> { action(Action.ProfileStateChanged(it)) }

    /**
     * One per kept reader: hands its CardReaderState changes back as actions.
     */
    private val readerObservers = mutableMapOf<String, StateObserver<CardReaderState>>()

    override fun action(action: Action) {
        loop.post {
            state.update { current ->
                reduce(current, action).also { logger.d("State: $current -> $it. Action: $action") }
            }
        }
    }

    private val State.user: UserConfig?
        get() = when (this) {
            is State.Paused -> user
            is State.Loading -> user
            is State.Empty -> user
            is State.HasReaders -> user
            else -> null
        }

    private val State.observersOrEmpty: Map<String, CardReaderStateObserver>
        get() = (this as? State.HasReaders)?.observers ?: emptyMap()

    internal fun reduce(current: State, action: Action): State = when (action) {
        is Action.Start -> when (current) {
            is State.Initial -> State.NoUserProfile
            is State.Paused -> State.Loading(current.user)
            else -> current
        }

        is Action.Stop -> when (current) {
            is State.Initial, is State.Paused -> current
            is State.NoUserProfile -> State.Initial
            else -> State.Paused(current.user!!)
        }

        is Action.ProfileStateChanged -> when (current) {
            is State.NoUserProfile -> State.Loading(action.user)
            is State.Loading -> State.Loading(action.user)
            is State.Empty -> State.Empty(action.user)
            is State.HasReaders -> State.HasReaders(action.user, current.readers, current.observers)
            else -> current
        }

        is Action.RestoreReaders -> when {
            current is State.Loading && action.readers.isEmpty() -> State.Empty(action.user)
            current is State.Loading -> State.HasReaders(
                action.user,
                action.readers.map { (tag, info) -> CardReaderState.Disconnected(tag, info) },
                action.readers.associate { (tag, info) -> tag to observerFactory(tag, info, readerFactory(tag, info)) },
            )
            else -> current
        }

        is Action.Save -> when (current) {
            is State.Empty, is State.HasReaders -> {
                storage.replace(action.tag, action.info)
                val observers = current.observersOrEmpty
                // A reader saved again (paired anew) replaces the one kept under its tag.
                observers[action.tag]?.action(CardReaderStateObserver.Action.Destroy)
                State.HasReaders(
                    current.user!!,
                    (current as? State.HasReaders)?.readers.orEmpty().filter { it.tag != action.tag } +
                        CardReaderState.Disconnected(action.tag, action.info),
                    observers + (action.tag to observerFactory(action.tag, action.info, action.reader)),
                )
            }
            else -> current
        }

        is Action.Forget -> when {
            current is State.HasReaders && current.observers.containsKey(action.tag) -> {
                storage.disable(action.tag)
                current.observers.getValue(action.tag).action(CardReaderStateObserver.Action.Destroy)
                val readers = current.readers.filter { it.tag != action.tag }
                if (readers.isEmpty()) State.Empty(current.user)
                else State.HasReaders(current.user, readers, current.observers - action.tag)
            }
            else -> current
        }

        is Action.ReaderStateChanged -> when {
            current is State.HasReaders && current.observers.containsKey(action.state.tag) ->
                State.HasReaders(
                    current.user,
                    current.readers.map { if (it.tag == action.state.tag) action.state else it },
                    current.observers,
                )
            else -> current
        }
    }

    /**
     * Starts and stops following the user config, loads the stored readers on entering Loading,
     * and (un)registers the readers whose observers came or went.
     */
    internal fun mutate(old: State, new: State) {
        val following = { state: State -> state !is State.Initial && state !is State.Paused }
        if (!following(old) && following(new)) userConfigState.addObserver(userConfigObserver, loop)
        if (following(old) && !following(new)) userConfigState.removeObserver(userConfigObserver)

        if (new is State.Loading && old !is State.Loading) {
            val user = new.user
            loop.post { action(Action.RestoreReaders(storage.query(), user)) }
        }

        val before = old.observersOrEmpty
        val after = new.observersOrEmpty
        before.filter { (tag, observer) -> after[tag] !== observer }.forEach { (tag, observer) ->
            readerObservers.remove(tag)?.let { observer.state.removeObserver(it) }
            readerStateManagers.forEach { it.forget(tag) }
            if (new is State.Paused || new is State.Initial) observer.action(CardReaderStateObserver.Action.Destroy)
        }
        after.filter { (tag, observer) -> before[tag] !== observer }.forEach { (tag, observer) ->
            val info = (new as State.HasReaders).readers.first { it.tag == tag }.info
            readerStateManagers.forEach { it.register(tag, info.model, observer.reader) }
            val readerObserver = StateObserver<CardReaderState> { action(Action.ReaderStateChanged(it)) }
            readerObservers[tag] = readerObserver
            observer.state.addObserver(readerObserver, loop)
        }

        availableReadersHolder.map(new)
    }
}
