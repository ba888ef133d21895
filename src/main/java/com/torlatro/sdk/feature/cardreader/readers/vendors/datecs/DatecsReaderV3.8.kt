package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherStates
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.CardPresenceState
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderColor
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.update.UpdateReaderStates
import com.torlatro.sdk.feature.cardreader.readers.manager.CommandDebugger
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.readers
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reader state machine for the V3 transport. Each reduce overload takes the current state and one
 * action and returns the next state. The pairing steps only go forward one state at a time.
 */
class DatecsReaderV3(
    override val peripheral: Peripheral,
    override val name: String,
    override val color: ReaderColor,
    private val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    navigator: DatecsReaderTransportNavigator,
    private val loop: EventsLoop = EventsLoop.readers,
    private val transport: ReaderV3Transport = ReaderV3TransportImpl(
        peripheral.address,
        loop
    ),
    initialState: DatecsReader.State = DatecsReader.State.Initial,
) : DatecsReader,
    MultiTransportReader {

    /**
     * The hashCode in the tag keeps log lines apart when two instances exist for the same
     * peripheral address.
     */
    private val logger = Log.forName("$name:${peripheral.address}#${hashCode()}")

    /**
     * The type check needs a reified T, so this helper has to be inline. A mismatch is only
     * logged, and the command is never queued for later.
     */
    private inline fun <reified T : ReaderState> doSendIfInState(current: ReaderState, command: ReaderCommand) {
        if (current !is T) {
            logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            return
        }

        doSend(command)
    }

    /**
     * Requests never change state; this overload always returns current. Each pairing command is
     * sent only from the state the previous step leaves behind, so Unauthorized, PairingStarted,
     * ConfirmShared, NonceShared and CheckValueConfirmed come in that order. DebugCommand is sent
     * in every state.
     */
    private fun reduce(current: ReaderState, request: Action.Request): ReaderState {
        when (val command = request.command) {
            is DatecsReaderCommand.StartPairing -> if (current !is Unauthorized) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.ShareConfirm -> if (current !is PairingStarted) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.ShareNonce -> if (current !is ConfirmShared) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.DisplayCheckValue -> if (current !is NonceShared) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.FinalizeBonding -> if (current !is CheckValueConfirmed) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsReaderCommand.DebugCommand -> doSend(request.command)
            is ManagerReaderCommand.GetInfo -> if (current !is ReaderState.Unknown) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }

            // Configuration
            is ReaderConfigurator.Command.BatchCommand -> if (current !is ConfigurationBatch) {
                logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            } else {
                doSend(command)
            }
            is DatecsUpdateDescriptorsFetcher.Command.RunCommand -> when (current) {
                is FetchUpdateDescriptorsBatch -> doSend(command)
                else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            }
            is DatecsDescriptorsFetcherCommands.RunCommand -> when (current) {
                is FetchDescriptorsBatch -> doSend(command)
                else -> logger.d("Command: ${command::class.java.simpleName} was dropped. Condition is not met.")
            }
        }
        return current
    }

    @Suppress("LongMethod", "CyclomaticComplexMethod")
    private fun reduce(current: ReaderState, response: Action.Response): ReaderState {
        var newState = current

        // Batch and online-auth states get every response, including invalid ones. They skip the
        // validity check, the code dispatch and the debugger hook below.
        when (newState) {
            is ConfigurationBatch -> return onConfigurationResponse(newState, response.request, response.response)
            is FetchUpdateDescriptorsBatch -> return onFetchUpdateDescriptorsResponse(newState, response.request, response.response)
            is DatecsDescriptorsFetcherStates -> return onFetchDescriptorsResponse(newState, response.request, response.response)
            is TransactionAuthBatch -> return onOnlineAuthResponse(newState, response.request, response.response)
            is TransactionAuthBatchStandby -> return onOnlineAuthResponse(newState, response.request, response.response)
            is TransactionAuthBatchWaiting -> return onOnlineAuthResponse(newState, response.request, response.response)
            is UpdateBatching -> return onUpdateBatchResponse(newState, response.request, response.response)
        }

        // Outside those states, one invalid frame moves the reader to Disconnecting.
        if (!response.response.isValid()) {
            logger.d("Not valid command received: ${response.response}")
            return Disconnecting
        }

        // An unknown code is only logged and leaves the state unchanged. 1281 and 1289 share one
        // handler.
        when (response.response.command) {
            258 -> newState = onCardStatus(newState, response.response)
            257 -> newState = onDeviceInfo(newState, response.response)
            32932 -> newState = onCompletePairing(newState, response.response)
            2049 -> newState = onStartPairing(newState, response.response)
            2050 -> newState = onConfirmShared(newState, response.response)
            2051 -> newState = onNonceShared(newState, response.response)
            2052 -> newState = onDisplayCheckValue(newState, response.response)
            2053 -> newState = onFinalizeBonding(newState, response.response)
            1154 -> newState = onTransactionCompleted(newState, response.response)
            1712 -> newState = onTippingCompleted(newState, response.response)
            1027 -> newState = onTransactionCanceled(newState, response.response)
            33171 -> newState = onCardPresented(newState, CardPresenceState.CardInserted)
            33172 -> newState = onCardRemoved(newState, response.response)
            33173 -> newState = onCardPresented(newState, CardPresenceState.CardSwiped)
            33174 -> newState = onCardPresented(newState, CardPresenceState.CtlsCardRead)
            33185 -> newState = onTryOtherCard(newState, response.response)
            33186 -> newState = onTryOtherInterface(newState, response.response)
            1025 -> newState = onInitTransaction(newState, response.response)
            1153 -> newState = onOnlineAuthRequired(newState, response.response)
            1155 -> newState = onOnlinePinCompleted(newState, response.response)
            1183 -> newState = onPinDigitEntered(newState, response.response)
            1296 -> newState = onDisplayScreen(newState, response.response)
            33431 -> newState = onChargeStateChanged(newState, true)
            33432 -> newState = onChargeStateChanged(newState, false)
            261 -> newState = onSetBrightness(newState, response.response)
            1180 -> newState = onPinEntranceCanceled(newState, response.response)
            1178 -> newState = onPinEntranceStarted(newState, response.response)
            1281, 1289 -> newState = onDisplayText(newState, response.response)
            1033 -> newState = onInitGratuity(newState, response.response)
            1713 -> newState = onTippingInProgress(newState, response.response)
            33182 -> newState = onDeviceCvmRequired(newState, response.response)
            else -> logger.e("Unknown command received: ${response.response}")
        }

        // Only responses that pass the validity check and reach the dispatch are reported here.
        // Batch-state responses are not.
        CommandDebugger.onCommandResponse(response.response)

        return newState
    }

    /**
     * From Unauthorized the key is only handed to VerifyKey and the transport is not touched. The
     * transport switches to encryption only after pairing has finished. Every other state ignores
     * this action.
     */
    private fun reduce(current: ReaderState, encryption: Action.SetEncryption): ReaderState {
        var newState = current
        if (newState is Unauthorized) return VerifyKey(encryption.encryption)
        if (newState is PairingFinished) {
            setTransportEncryption(encryption.encryption)
            newState = Unknown
        }

        return newState
    }

    private fun reduce(current: ReaderState, invalid: Action.SetKeyIsInvalid): ReaderState {
        // An invalid key is a normal result only while Unauthorized. Any other state goes to
        // throwIfConnected.
        return if (current is Unauthorized) Invalid else throwIfConnected(current, invalid)
    }

    /**
     * A timeout tears the connection down unless a fast-contactless result can still be kept. A
     * waiting auth with an approved payload, or an approved-message display for a fast-contactless
     * transaction, keeps the transaction data in a failed state. Disconnected and Rebooting stay
     * as they are, so a repeat timeout doesn't restart disconnecting.
     */
    private fun reduce(current: ReaderState, timeout: Action.CommandTimeout): ReaderState {
        var newState = current
        when {
            newState is TransactionAuthBatchWaiting -> {
                val waiting: TransactionAuthBatchWaiting = newState
                newState = if (waiting.approvedPayload != null) {
                    TransactionAuthFastContactlessCommandFailed(
                        waiting.info,
                        waiting.stats,
                        waiting.configuration,
                        waiting.transaction,
                        waiting.transactionConfig
                    )
                } else {
                    Disconnecting
                }
            }
            newState is DisplayApprovedMessage -> {
                val displayApprovedMessage: DisplayApprovedMessage = newState
                newState = if (displayApprovedMessage.isFastContactlessTx()) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        displayApprovedMessage.info,
                        displayApprovedMessage.stats,
                        displayApprovedMessage.configuration,
                        displayApprovedMessage.transaction,
                        displayApprovedMessage.transactionConfig,
                        displayApprovedMessage.payload
                    )
                } else {
                    Disconnecting
                }
            }
            newState !is ReaderState.Disconnected && newState !is UpdateReaderStates.Rebooting -> newState = Disconnecting
        }

        return newState
    }

    /**
     * This is handled the same as a command timeout. A change to one overload should be mirrored
     * in the other.
     */
    private fun reduce(current: ReaderState, sent: Action.CommandNotSent): ReaderState {
        var newState = current
        when {
            newState is TransactionAuthBatchWaiting -> {
                val waiting: TransactionAuthBatchWaiting = newState
                newState = if (waiting.approvedPayload != null) {
                    TransactionAuthFastContactlessCommandFailed(
                        waiting.info,
                        waiting.stats,
                        waiting.configuration,
                        waiting.transaction,
                        waiting.transactionConfig
                    )
                } else {
                    Disconnecting
                }
            }
            newState is DisplayApprovedMessage -> {
                val displayApprovedMessage: DisplayApprovedMessage = newState
                newState = if (displayApprovedMessage.isFastContactlessTx()) {
                    TransactionAuthFcDisplayApprovedMessageFailed(
                        displayApprovedMessage.info,
                        displayApprovedMessage.stats,
                        displayApprovedMessage.configuration,
                        displayApprovedMessage.transaction,
                        displayApprovedMessage.transactionConfig,
                        displayApprovedMessage.payload
                    )
                } else {
                    Disconnecting
                }
            }
            newState !is ReaderState.Disconnected && newState !is UpdateReaderStates.Rebooting -> newState = Disconnecting
        }

        return newState
    }

    private fun reduce(current: ReaderState, start: Action.ConfigurationStart): ReaderState {
        // Configuration can only begin from NotConfigured. In any other state the start message is
        // dropped.
        return if (current is NotConfigured) ConfigurationStarting(current.info, start.message, start.context) else current
    }

    /**
     * A new batch can follow ConfigurationStarted or the result of the previous batch. Each batch
     * starts with an empty list and takes the context sent with it. Other states ignore the
     * action.
     */
    private fun reduce(current: ReaderState, batch: Action.ConfigurationBatch): ReaderState {
        var newState = current
        if (newState is ConfigurationStarted) {
            val started: ConfigurationStarted = newState
            newState = ConfigurationBatch(started.info, started.configurationContext, batch.commands, listOf(), batch.context)
        } else if (newState is ConfigurationResult) {
            val result: ConfigurationResult = newState
            newState = ConfigurationBatch(result.info, result.configurationContext, batch.commands, listOf(), batch.context)
        }

        return newState
    }

    /**
     * Any of the four active configuration states can fail into ConfigurationFailing. Every other
     * state is left unchanged, including ConfigurationStarting and one already failing.
     */
    private fun reduce(current: ReaderState, failed: Action.ConfigurationFailed): ReaderState {
        var newState = current
        if (newState is ConfigurationStarted) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationBatch) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationCommunicationFinished) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        } else if (newState is ConfigurationResult) {
            newState = ConfigurationFailing(newState.info, failed.error, failed.message)
        }
        return newState
    }

    /**
     * The final configuration command is accepted only after a batch result. Otherwise it is
     * ignored, not thrown.
     */
    private fun reduce(current: ReaderState, command: Action.FinishConfigurationCommand): ReaderState {
        return if (current is ConfigurationResult) {
            ConfigurationCommunicationFinished(
                current.info,
                command.namedCommands,
                command.softwareUpdate,
                command.pinByPassSupport
            )
        } else {
            current
        }
    }

    /**
     * ConfigurationStarted can finish directly without any batch run. Both paths go on to fetching
     * update descriptors.
     */
    private fun reduce(current: ReaderState, done: Action.ConfigurationDone): ReaderState {
        return if (current is ConfigurationCommunicationFinished) {
            FetchUpdateDescriptors(current.info, done.configuration)
        } else if (current is ConfigurationStarted) {
            FetchUpdateDescriptors(current.info, done.configuration)
        } else {
            throwIfConnected(current, done)
        }
    }

    /**
     * A batch result is only expected while a batch is running.
     */
    private fun reduce(current: ReaderState, result: Action.ConfigurationBatchResult): ReaderState {
        return if (current is ConfigurationBatch) {
            ConfigurationResult(current.info, current.configurationContext, result.result, result.context)
        } else {
            throwIfConnected(current, result)
        }
    }

    /**
     * Only a failed configuration can return to NotConfigured, and it keeps the reader info.
     */
    private fun reduce(current: ReaderState, state: Action.SetNotConfiguredState): ReaderState {
        return when (current) {
            is ConfigurationFailed -> NotConfigured(current.info)
            else -> throwIfConnected(current, state)
        }
    }

    /**
     * Update descriptor batches start only from FetchUpdateDescriptors, with an empty list beside
     * the new commands.
     */
    private fun reduce(current: ReaderState, batch: Action.UpdateDescriptorsBatch): ReaderState {
        return if (current is FetchUpdateDescriptors) {
            FetchUpdateDescriptorsBatch(current.info, current.configuration, batch.commands, listOf(), batch.context)
        } else {
            throwIfConnected(current, batch)
        }
    }
}
