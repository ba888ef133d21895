/*
 * Drives the tipping step of card transactions by watching the state of each registered card
 * reader and sending commands back to that same reader. The manager keeps one ReaderStateObserver
 * per tag in a map guarded by its own monitor: register creates the observer and subscribes it to
 * reader state and user config on the events loop, and forget removes and unsubscribes it. Each
 * observer reacts to a transaction start in one of several ways: it leaves gratuity as it is,
 * starts in-app tipping, or builds a reader-side gratuity request from named commands in the
 * reader configuration. It turns the reader's replies and amount errors into set-value,
 * error-screen or failure commands. Error screens are retried or closed by timed tasks scheduled
 * under a per-tag name.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardGratuityValidator.Result
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.Command
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.GratuityStatus
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.CancelGratuityRequested
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.GratuityProvided
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.ShowingError
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager.State.TippingAmountErrorReceived
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.Completed
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.RequestingGratuity.TippingAmountError
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates.TransactionStarted
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfiguration.Gratuity
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.core.NumericSequence
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import com.torlatro.sdk.feature.cardreader.readers.core.Translations.LocaleSource
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderConfiguration
import com.torlatro.sdk.feature.tipping.core.GratuityCurrencyExponent
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.concurrent.TimeUnit

/**
 * The injected collaborators are not used here directly; they are handed as they are to every
 * ReaderStateObserver built in register.
 */
class GratuityManagerImpl(
    private val gratuityValidator: CardGratuityValidator,
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
    private val v3AmountErrorManager: V3TippingAmountErrorManager,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
) : GratuityManager {

    /**
     * Per-reader subscriber that holds no transaction state of its own, only the latest user
     * config. The state the reader emits carries everything each handler needs. Both observers are
     * added with eventsLoop, and the timers are scheduled on it too.
     */
    class ReaderStateObserver(
        tag: String,
        private val reader: Reader,
        private val gratuityValidator: CardGratuityValidator,
        private val eventsLoop: EventsLoop,
        private val translations: Translations,
        private val v3AmountErrorManager: V3TippingAmountErrorManager,
        private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    ) {
        /**
         * Latest user config seen, or null until the config state first emits. It is read only
         * when deciding whether amount error screens should stay.
         */
        private var userConfig: UserConfig? = null
        /**
         * Name for this reader's timed error task. Each schedule under it is preceded by a cancel
         * of the same name, and transaction completion cancels it too.
         */
        private val messageTaskTag = "GRATUITY_MANAGER_$tag"

        /**
         * Must be balanced by unregister. The manager calls this after leaving its lock, so events
         * may start arriving as soon as it returns.
         */
        fun register() {
            reader.state.addObserver(readerStateObserver, eventsLoop)
            userConfigState.addObserver(userConfigObserver, eventsLoop)
        }

        /**
         * Removes exactly the two observer instances that register added, which is why they are
         * held in fields rather than created per call.
         */
        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
            userConfigState.removeObserver(userConfigObserver)
        }

        /**
         * Fallback builder used when the V2 command can't be built. If the reader configuration
         * has no usable CAPTURE_GRATUITY entry, it fails the transaction itself and returns null,
         * so the caller only has to stop.
         */
        private fun buildGratuityCommand(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ): ParametrisedCommand.Builder? {
            val captureGratuityCommand = configuration.namedCommands["CAPTURE_GRATUITY"]
            if (captureGratuityCommand == null || captureGratuityCommand.commands.isEmpty()) {
                reader.command(
                    Command.Failed(
                        transaction.id,
                        TransactionFailureReason.NoCaptureGratuityCommand(translations)
                    )
                )
                return null
            }

            // Only the first command of the named entry is used.
            val captureGratuity = captureGratuityCommand.commands[0]
            return captureGratuity.builder().apply {
                // Both parameters are filled on the copied builder: the fixed request timeout and
                // the transaction amount encoded as a numeric sequence.
                param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                param("AMOUNT", NumericSequence.of(transaction.amount))
            }
        }

        /**
         * Unlike the V1 and V3 builders, this one returns null without sending any command. A
         * missing CAPTURE_GRATUITY_V2 entry or a missing apiStyle therefore just lets
         * requestGratuity fall back to the V1 builder.
         */
        private fun buildGratuityCommandV2(
            configuration: ReaderConfiguration,
            transaction: TransactionInfo,
            gratuityConfig: Gratuity,
        ): ParametrisedCommand.Builder? {
            val captureGratuityV2Command = configuration.namedCommands["CAPTURE_GRATUITY_V2"]
            if (captureGratuityV2Command == null || captureGratuityV2Command.commands.isEmpty()) {
                return null
            }
            val apiStyle = gratuityConfig.apiStyle ?: return null
            val captureGratuity = captureGratuityV2Command.commands[0]
            return captureGratuity.builder().apply {
                param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                param("AMOUNT", NumericSequence.of(transaction.amount))
                // The gratuity type and currency exponent are sent as the hex codes of the
                // configured style and of the cents setting.
                param("GRATUITY_TYPE", apiStyle.hexCode)
                param(
                    "CURRENCY_EXPONENT",
                    if (gratuityConfig.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                )
            }
        }

        /**
         * Builder used only for the DatecsV3 model. A missing or empty INIT_GRATUITY_V3 entry
         * fails the transaction with its own reason, and null then tells requestGratuity to stop.
         */
        private fun buildInitGratuityV3Command(
            readerConfig: ReaderConfiguration,
            txInfo: TransactionInfo,
            gratuityConfig: Gratuity,
        ): ParametrisedCommand.Builder? {
            val initGratuityCommand = readerConfig.namedCommands["INIT_GRATUITY_V3"]
            if (initGratuityCommand == null || initGratuityCommand.commands.isEmpty()) {
                reader.command(
                    Command.Failed(
                        txInfo.id,
                        TransactionFailureReason.NoInitGratuityV3Command(translations)
                    )
                )
                return null
            }
            val apiStyle = gratuityConfig.apiStyle ?: return null
            return initGratuityCommand.commands[0].builder().apply {
                param("GRATUITY_TYPE", apiStyle.hexCode)
                param("AMOUNT", NumericSequence.of(txInfo.amount))
                param("TIMEOUT", GRATUITY_REQUEST_TIMEOUT_SEC)
                param("MAX_PERCENTAGE", gratuityConfig.maxPercentage)
                param(
                    "CURRENCY_EXPONENT",
                    if (gratuityConfig.allowCents) GratuityCurrencyExponent.CentsAllowed.hexCode else GratuityCurrencyExponent.CentsNotAllowed.hexCode
                )
                // Preset options exist only for the Percent style. Extra, Total or an empty list
                // all send -1 in the three option slots.
                val options = (apiStyle as? GratuityRequestType.Percent)?.options
                if (options.isNullOrEmpty()) {
                    param("OPTION_1", -1)
                    param("OPTION_2", -1)
                    param("OPTION_3", -1)
                } else {
                    // Each preset is clamped to 1..100, and a missing slot becomes 1. For example,
                    // options [0, 15] send 1, 15, 1, and [150] sends 100, 1, 1.
                    param("OPTION_1", options.getOrNull(0)?.coerceIn(1, 100) ?: 1)
                    param("OPTION_2", options.getOrNull(1)?.coerceIn(1, 100) ?: 1)
                    param("OPTION_3", options.getOrNull(2)?.coerceIn(1, 100) ?: 1)
                }
            }
        }

        /**
         * Only caches the value. Nothing is recomputed when the config changes while an error is
         * already on screen.
         */
        private val userConfigObserver = object : StateObserver<UserConfig?> {
            override fun onNext(state: UserConfig?) {
                userConfig = state
            }
        }

        /**
         * Routes each reader state to its handler. Any state not listed here is ignored, so new
         * gratuity-related states must be added to this when to have any effect.
         */
        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                when (state) {
                    is TransactionStarted -> onTransactionStarted(state)
                    is GratuityProvided -> onGratuityProvided(state)
                    is ShowingError -> onShowingError(state)
                    is CancelGratuityRequested -> onCancelGratuityRequested(state)
                    is Completed -> onTransactionCompleted()
                    is TippingAmountErrorReceived -> onTippingAmountErrorReceived(
                        tippingAmountErrorState = state,
                        v3AmountErrorManager = v3AmountErrorManager,
                        userConfig = userConfig,
                    )

                    is TippingAmountError -> onShowingAmountError(
                        showingAmountError = state,
                        v3AmountErrorManager = v3AmountErrorManager,
                        userConfig = userConfig,
                    )

                    else -> Unit
                }
            }
        }

        /**
         * When the amount error screen stays, closing it is not scheduled
         * @see TransactionReaderStates.RequestingGratuity.TippingAmountError
         */

        private fun onShowingAmountError(
            showingAmountError: TippingAmountError,
            v3AmountErrorManager: V3TippingAmountErrorManager,
            userConfig: UserConfig?,
        ) {
            // Only an explicit false schedules the automatic close. Any other answer leaves the
            // amount error screen up until something else closes it.
            if (v3AmountErrorManager.shouldAmountErrorScreenStay(userConfig) == false) {
                // Otherwise the amount error is closed after 3 seconds.
                eventsLoop.cancel(messageTaskTag)
                // Cancelling first means a newer amount error restarts the timer instead of
                // queuing a second close.
                eventsLoop.schedule(messageTaskTag, ERROR_MESSAGE_TIMEOUT_SEC, TimeUnit.SECONDS) {
                    reader.command(Command.CloseTippingAmountError(showingAmountError.transaction.id))
                }
            }
        }

        /**
         * After the error timeout, the reader-side request is made again with the reader info,
         * configuration and transaction carried by the error state. Another error before then
         * replaces the pending retry.
         */
        private fun onShowingError(state: GratuityManager.State.ShowingError) {
            eventsLoop.cancel(messageTaskTag)

            eventsLoop.schedule(messageTaskTag, ERROR_MESSAGE_TIMEOUT_SEC, TimeUnit.SECONDS) {
                requestGratuity(state.info, state.configuration, state.transaction)
            }
        }

        /**
         * Turns a V3 amount error tag into a ShowAmountError command on the same transaction. Tags
         * other than TooLow and TooHigh are ignored. Whether the screen stays is decided now from
         * the cached user config and passed along inside the error.
         */
        private fun onTippingAmountErrorReceived(
            tippingAmountErrorState: GratuityManager.State.TippingAmountErrorReceived,
            v3AmountErrorManager: V3TippingAmountErrorManager,
            userConfig: UserConfig?,
        ) {
            when (val error = tippingAmountErrorState.error) {
                is TippingEventTagError.TooLow -> {
                    val title = translations.translate(
                        source = LocaleSource.Account,
                        R.string.gratuity_under_limit_title
                    )
                    // The error value carries the transaction's base amount, not any gratuity.
                    val error = Command.ShowAmountError(
                        transactionId = tippingAmountErrorState.transaction.id,
                        message = title,
                        error = GratuityValueError.TooLow(
                            translations = translations,
                            totalAmount = tippingAmountErrorState.transaction.amount,
                            shouldErrorScreenStay = v3AmountErrorManager.shouldAmountErrorScreenStay(userConfig),
                        ),
                        readerPrompt = ReaderPrompt.AmountTooLow,
                    )
                    reader.command(error)
                }

                is TippingEventTagError.TooHigh -> {
                    val title = translations.translate(
                        source = LocaleSource.Account,
                        id = R.string.gratuity_over_limit_title
                    )
                    // The body text depends on the style tag from the reader. Any other style
                    // throws on the events loop instead of sending a command.
                    val overLimitBody = when (tippingAmountErrorState.style) {
                        is TippingEventTagStyle.Total -> R.string.gratuity_total_over_limit_body
                        is TippingEventTagStyle.Extra -> R.string.gratuity_extra_over_limit_body
                        is TippingEventTagStyle.Percent -> R.string.gratuity_percent_over_limit_body
                        else -> throw AssertionError(
                            "Gratuity request type expected"
                        )
                    }
                    val error = Command.ShowAmountError(
                        transactionId = tippingAmountErrorState.transaction.id,
                        message = title,
                        error = GratuityValueError.TooHigh(
                            translations = translations,
                            message = overLimitBody,
                            totalAmount = tippingAmountErrorState.transaction.amount,
                            shouldErrorScreenStay = v3AmountErrorManager.shouldAmountErrorScreenStay(userConfig),
                        ),
                        readerPrompt = ReaderPrompt.AmountTooHigh,
                    )
                    reader.command(error)
                }

                else -> Unit
            }
        }

        /**
         * Cancels any pending retry or close timer, so none can act on the reader after the
         * transaction has completed.
         */
        private fun onTransactionCompleted() {
            eventsLoop.cancel(messageTaskTag)
        }

        /**
         * Checks run in this order. A transaction without a Requested gratuity passes through
         * unchanged. Next, in-app tipping wins when the reader supports it and an enabled config
         * exists for its model. Then a reader without gratuity support passes through. Only after
         * all three checks does a reader-side request follow.
         */
        private fun onTransactionStarted(state: TransactionStarted) {
            if (state.transaction.gratuity !is GratuityInfo.Requested) {
                reader.command(Command.SetGratuityValue(state.transaction))
                return
            }

            // Picks the first gratuity config whose reader model equals this reader's model.
            // Entries in the list may be null.
            val gratuityConfig = state.transaction
                .paymentConfiguration
                .gratuityConfigs
                .firstOrNull { it?.readerModel == state.info.model }

            if (state.info.capabilities.useInAppTipping &&
                gratuityConfig != null &&
                gratuityConfig.isEnabled
            ) {
                // The in-app path uses settingStyle, while the reader path in requestGratuity uses
                // apiStyle. The two fields of the same config are separate.
                reader.command(
                    Command.RequestInAppGratuity(
                        transaction = state.transaction,
                        requestType = gratuityConfig.settingStyle,
                        maxPercentage = gratuityConfig.maxPercentage,
                        allowCents = gratuityConfig.allowCents,
                    )
                )

                return
            }


            if (!state.info.capabilities.hasGratuitySupport) {
                reader.command(Command.SetGratuityValue(state.transaction))
                return
            }

            requestGratuity(state.info, state.configuration, state.transaction)
        }

        /**
         * Timeout and GeneralError fail the transaction. Canceled is settled by the request type.
         * Any other status has the entered gratuity validated against this reader model, and the
         * result is turned into the next command.
         */
        private fun onGratuityProvided(state: GratuityProvided) {

            if (state.status == GratuityStatus.Timeout) {
                reader.command(
                    Command.Failed(
                        state.transaction.id,
                        TransactionFailureReason.GratuityTimeout(translations)
                    )
                )

                return
            }

            if (state.status == GratuityStatus.GeneralError) {
                reader.command(
                    Command.Failed(
                        state.transaction.id,
                        TransactionFailureReason.GratuityError(translations)
                    )
                )

                return
            }

            if (state.status == GratuityStatus.Canceled) {

                // Cancelling an Extra or Percent request goes on with a zero gratuity and the
                // amount unchanged. Cancelling a Total request fails the transaction, since the
                // payer never gave a total. With no request type, no command is sent.
                when (state.requestType) {
                    null -> Unit
                    is GratuityRequestType.Extra -> {
                        reader.command(
                            Command.SetGratuityValue(
                                transaction = state.transaction.mutate(
                                    amount = state.transaction.amount,
                                    gratuity = GratuityInfo.Value(0),
                                )
                            )
                        )
                    }

                    is GratuityRequestType.Total -> {
                        reader.command(
                            Command.Failed(
                                state.transaction.id,
                                TransactionFailureReason.GratuityCanceledByReader(translations)
                            )
                        )
                    }

                    is GratuityRequestType.Percent -> {
                        reader.command(
                            Command.SetGratuityValue(
                                transaction = state.transaction.mutate(
                                    amount = state.transaction.amount,
                                    gratuity = GratuityInfo.Value(0),
                                )
                            )
                        )
                    }
                }

                return
            }

            val result = gratuityValidator.validateGratuity(
                transaction = state.transaction,
                gratuity = state.gratuity,
                readerModel = state.info.model,
            )
            reader.command(toReaderCommand(result, state.requestType, translations))
        }

        /**
         * A cancel during in-app tipping of a requested gratuity is reported as canceled by the
         * reader. Every other cancel is reported as canceled by the user.
         */
        private fun onCancelGratuityRequested(gratuityRequested: CancelGratuityRequested) {
            val cancelReason = when {
                gratuityRequested.transaction.gratuity is GratuityInfo.Requested && gratuityRequested.info.capabilities.useInAppTipping ->
                    TransactionFailureReason.GratuityCanceledByReader(translations)

                else -> TransactionFailureReason.CanceledByUser(translations)
            }
            reader.command(
                Command.CancelGratuity(gratuityRequested.transaction.id, cancelReason)
            )
        }

        /**
         * Sends one RequestGratuity command, or else one terminal command. With no config for the
         * model, or no apiStyle, the gratuity is marked NotRequested and the transaction moves on
         * without it.
         */
        private fun requestGratuity(
            readerInfo: CardReaderInfo,
            configuration: ReaderConfiguration,
            transaction: TransactionInfo
        ) {
            val gratuityConfig = transaction
                .paymentConfiguration
                .gratuityConfigs
                .firstOrNull { it?.readerModel == readerInfo.model }
            if (gratuityConfig == null || gratuityConfig.apiStyle == null) {
                reader.command(
                    Command.SetGratuityValue(
                        transaction.mutate(
                            amount = transaction.amount,
                            gratuity = GratuityInfo.NotRequested,
                        )
                    )
                )

                return
            }

            // DatecsV3 uses only the V3 init command. Every other model tries V2 first, then V1. A
            // null from V1 or V3 means a Failed command has already been sent, so the method just
            // returns.
            val commandBuilder = when (readerInfo.model) {
                ReaderModel.DatecsV3 -> {
                    buildInitGratuityV3Command(
                        readerConfig = configuration,
                        txInfo = transaction,
                        gratuityConfig = gratuityConfig,
                    ) ?: return
                }

                else -> buildGratuityCommandV2(
                    configuration = configuration,
                    transaction = transaction,
                    gratuityConfig = gratuityConfig,
                )
                    ?: buildGratuityCommand(configuration, transaction) ?: return
            }
            // The request carries both the gratuity settings and the reader command built from
            // them, so whoever handles it has the full context.
            reader.command(
                Command.RequestGratuity(
                    transaction = transaction,
                    requestType = gratuityConfig.apiStyle,
                    maxPercentage = gratuityConfig.maxPercentage,
                    allowCents = gratuityConfig.allowCents,
                    command = commandBuilder,
                ),
            )
        }

        /**
         * Maps a validation result to the single command sent back to the reader. Valid and
         * Skipped both continue with the transaction from the result. The two limit cases show an
         * error screen, and onShowingError later retries that screen. Error fails the transaction.
         */
        private fun toReaderCommand(
            result: CardGratuityValidator.Result,
            gratuityRequestType: GratuityRequestType?,
            translations: Translations,
        ): Command = when (result) {
            is Result.Valid -> {
                Command.SetGratuityValue(transaction = result.new)
            }

            is Result.Skipped -> {
                Command.SetGratuityValue(transaction = result.new)
            }

            is Result.TooLow -> {
                // For TooLow, the error's total is the rejected gratuity value itself.
                Command.ShowErrorMessage(
                    transactionId = result.old.id,
                    message = translations.translate(
                        source = LocaleSource.Account,
                        id = R.string.gratuity_under_limit_title
                    ),
                    error = GratuityValueError.TooLow(
                        translations = translations,
                        totalAmount = result.gratuity,
                    ),
                    readerPrompt = ReaderPrompt.AmountTooLow,
                )
            }

            is Result.TooHigh -> {
                // A TooHigh result with no request type throws, because the body text can't be
                // chosen.
                val overLimitBody = when (gratuityRequestType) {
                    is GratuityRequestType.Total -> R.string.gratuity_total_over_limit_body
                    is GratuityRequestType.Extra -> R.string.gratuity_extra_over_limit_body
                    is GratuityRequestType.Percent -> R.string.gratuity_percent_over_limit_body
                    else -> throw AssertionError("Gratuity request type expected")
                }

                Command.ShowErrorMessage(
                    transactionId = result.old.id,
                    message = translations.translate(
                        source = LocaleSource.Account,
                        R.string.gratuity_over_limit_title
                    ),
                    error = GratuityValueError.TooHigh(
                        translations = translations,
                        message = overLimitBody,
                        totalAmount = result.old.amount + result.gratuity,
                    ),
                    readerPrompt = ReaderPrompt.AmountTooHigh,
                )
            }

            is Result.Error -> {
                Command.Failed(
                    transactionId = result.old.id,
                    reason = TransactionFailureReason.GratuityError(translations)
                )
            }
        }
    }

    /**
     * Tag to observer. It is read and written only inside synchronized(this), and the map never
     * holds two observers for one tag.
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    /**
     * The removal happens under the lock, but unregister runs after the lock is released. An
     * unknown tag is a no-op.
     */
    override fun forget(tag: String) {
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    /**
     * Registering a tag that is already present throws AssertionError, so forget must come first
     * before a tag can be reused.
     */
    override fun register(
        tag: String,
        model: ReaderModel,
        reader: Reader,
    ) {
        synchronized(this) {
            if (observers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            // The observer is stored while the lock is held, and register is called on it after
            // the synchronized block returns it, so subscribing never runs under the manager's
            // lock.
            ReaderStateObserver(
                tag,
                reader,
                gratuityValidator,
                eventsLoop,
                translations,
                v3AmountErrorManager,
                userConfigState = userConfigState
            ).also { observers[tag] = it }
        }.register()
    }
}
