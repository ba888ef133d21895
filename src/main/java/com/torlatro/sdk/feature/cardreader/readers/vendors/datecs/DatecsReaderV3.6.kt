package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityInfo
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderScreen
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayPromptPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayScreenCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildSetBrightnessCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import kotlinx.coroutines.flow.StateFlow

/**
 * This is a Datecs reader that turns state transitions into transport commands, reader screens and
 * posted actions.
 */
@Suppress("MemberVisibilityCanBePrivate")
class DatecsReaderV3 : DatecsReader, MultiTransportReader {

    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>
    private val transportNavigator: DatecsReaderTransportNavigator
    private val loop: EventsLoop
    private val bluetoothTransport: ReaderV3Transport
    private val logger: Log
    /**
     * Every command built in mutate takes the next value from here, so skipped sends leave the
     * sequence unchanged.
     */
    private val sequence: SequenceNumberImpl
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>
    private val transportObserver: StateObserver<ReaderV3Transport.State>
    private val userConfigObserver: StateObserver<UserConfig>

    /**
     * The active transport type is delegated to transportNavigator.
     */
    override val activeTransportType: StateFlow<TransportType>
        get() = transportNavigator.transportType

    /**
     * The previous transport type is delegated to transportNavigator and may be null.
     */
    override val previousActiveTransportType: TransportType?
        get() = transportNavigator.previousActiveTransportType

    // Reacts to a reader state transition: sends the matching command to the
    // transport, shows the matching screen or posts the follow-up actions.
    internal fun mutate(old: ReaderState, state: ReaderState) {
        when (state) {
            DatecsReader.State.AttachedToTransport -> {
                // Attaching straight after a Connecting state is rejected.
                if (old is ReaderState.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // Both observers run on loop. They are registered here and removed only on
                // Disconnected, so each attach must be matched by one Disconnected.
                userConfigState.addObserver(userConfigObserver, loop)
                bluetoothTransport.state.addObserver(transportObserver, loop)
            }
            is DatecsReader.State.UpdateReconnecting, is DatecsReader.State.Connecting -> {
                // Connecting, or reconnecting after an update, is allowed only from DeepSleep,
                // AttachedToTransport or UpdateApplying. Any other origin throws AssertionError.
                if (old !is DatecsReader.State.DeepSleep &&
                    old !is DatecsReader.State.AttachedToTransport &&
                    old !is DatecsReader.State.UpdateApplying
                ) {
                    throw AssertionError("The state transition is not allowed")
                }
                // True only for UpdateReconnecting, false for a plain Connecting.
                connectToTransport(state is DatecsReader.State.UpdateReconnecting)
            }
            is DatecsReader.State.Unknown -> {
                // Transport encryption is applied only when leaving VerifyKey for Unknown, using
                // the encryption held by the old state, not the new one.
                if (old is DatecsReader.State.VerifyKey) {
                    setTransportEncryption(old.encryption)
                }
            }
            is DatecsReader.State.VerifyKey -> {
                // Only the key check value of the encryption is sent. The encryption itself is
                // applied later, on the move to Unknown.
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(state.encryption.kcv).toCroneCommand(sequence.nextValue())
                )
            }
            is DatecsReader.State.ConfigurationStarting -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.ConfiguringReader.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.ConfiguringReader.id} screen")
            }
            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect action is
                // posted.
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 256).build())
                post(Action.DisconnectTransport)
            }
            is DatecsReader.State.ConfigurationFailing -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1281)
                        .data(buildDisplayTextPayload(state.message, alignment = 3))
                        .build()
                )
            }
            is DatecsReader.State.AwaitingAwake -> {
                // The wake-up goes straight to the Bluetooth transport with the state's wake-up
                // chain, not through sendCommandToTransport, and it uses no sequence number.
                bluetoothTransport.command(ReaderV3Transport.Command.WakeUp(state.wakeUpChain))
            }
            is DatecsReader.State.FetchingBatteryStats -> {
                sendCommandToTransport(
                    ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue(), true)
                )
            }
            is DatecsReader.State.FetchingCardPresenceStats -> {
                sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
            }
            is DatecsReader.State.SwitchingBrightness -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 261)
                        .data(buildSetBrightnessCommand(state.level))
                        .build()
                )
            }
            is DatecsReader.State.SwitchingToReady -> {
                // This "old !is same state" guard repeats across the when: a call whose new state
                // has the same type as the old one sends nothing. The command goes out, and a
                // sequence number is drawn, only on entry into the state.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.WaitingForAmount.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.WaitingForAmount.id} screen")
                }
            }
            is DatecsReader.State.TransactionFetchingCardState -> {
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }
            is DatecsReader.State.WaitingForGratuity -> {
                // Re-entering the gratuity state, or returning to it from
                // ShowingTippingAmountError, sends nothing. On first entry a null command throws
                // AssertionError, so the state must always carry a prepared command.
                if (old !is DatecsReader.State.WaitingForGratuity &&
                    old !is DatecsReader.State.ShowingTippingAmountError
                ) {
                    val command = state.command
                        ?: throw AssertionError("In app tipping not implemented for reader")
                    sendCommandToTransport(command)
                }
            }
            is DatecsReader.State.CancelingGratuity -> {
                if (old !is DatecsReader.State.CancelingGratuity) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1030).build())
                }
            }
            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old !is DatecsReader.State.ShowingGratuityErrorMessage) {
                    val builder = CommandBuilder(sequence.nextValue(), 1289)
                    val readerPrompt = state.readerPrompt
                    // readerPrompt must be set in this state. A null throws NullPointerException
                    // before anything is sent.
                    sendCommandToTransport(
                        builder.data(buildDisplayPromptPayload(readerPrompt!!)).build()
                    )
                }
            }
            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old !is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    val builder = CommandBuilder(sequence.nextValue(), 1289)
                    val readerPrompt = state.readerPrompt
                    // readerPrompt must be set here as well. A null throws before sending.
                    sendCommandToTransport(
                        builder.data(buildDisplayPromptPayload(readerPrompt!!)).build()
                    )
                }
            }
            is DatecsReader.State.TransactionInitializing -> {
                if (old !is DatecsReader.State.TransactionInitializing) {
                    // state.command is sent exactly as built. The other batch and update states
                    // convert their command with the next sequence number instead.
                    sendCommandToTransport(state.command)
                }
            }
            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old !is DatecsReader.State.TransactionAuthBatchWaiting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Both cancel states share this branch, but only a previous
                // PinEntranceCanceledByApp suppresses the cancel command.
                if (old !is DatecsReader.State.PinEntranceCanceledByApp) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }
            is DatecsReader.State.SignatureCollecting -> {
                // This is sent on every call, including repeats of the same state.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PleaseSign.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PleaseSign} screen")
            }
            is DatecsReader.State.WaitingCardStatus -> {
                if (old !is DatecsReader.State.WaitingCardStatus) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 258).build())
                }
            }
            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old !is DatecsReader.State.ShowingRemoveCardMessage) {
                    // A gratuity that is not GratuityInfo.Value, or has no amount, counts as zero.
                    // For example, Value with amount 0 gives hasTip = false, and Value with amount
                    // 150 gives hasTip = true.
                    val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                    val screen = when (hasTip) {
                        true -> ReaderScreen.RemoveCard
                        false -> ReaderScreen.ApprovedRemoveCard
                    }
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(screen.id))
                            .build()
                    )
                    logger.d("Displaying ${screen.id} screen")
                }
            }
            is DatecsReader.State.ShowingRemoveCardApprovedWithTip -> {
                if (old !is DatecsReader.State.ShowingRemoveCardApprovedWithTip) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.ApprovedThankYouWithTip.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.ApprovedThankYouWithTip.id} screen")
                }
            }
            is DatecsReader.State.DisplayApprovedMessage -> {
                // This branch has no entry guard, so the screen is sent again on every call,
                // including a repeat of the same state.
                val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                val screen = when (hasTip) {
                    true -> ReaderScreen.ApprovedThankYouWithTip
                    false -> ReaderScreen.ApprovedThankYou
                }
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingThankYouMessage -> {
                // This branch has no entry guard either, so each call sends the screen once more.
                val hasTip = ((state.transaction.gratuity as? GratuityInfo.Value)?.amount ?: 0L) > 0L
                val screen = when (hasTip) {
                    true -> ReaderScreen.ApprovedThankYouWithTip
                    false -> ReaderScreen.ApprovedThankYou
                }
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(screen.id))
                        .build()
                )
                logger.d("Displaying ${screen.id} screen")
            }
            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 1296)
                        .data(buildDisplayScreenCommand(ReaderScreen.PaymentCancelled.id))
                        .build()
                )
                logger.d("Displaying ${ReaderScreen.PaymentCancelled.id} screen")
            }
            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Replay the events collected while batching
                when (old) {
                    is DatecsReader.State.TransactionAuthBatch ->
                        old.events.map { Action.Response(null, it) }.forEach { post(it) }
                    is DatecsReader.State.TransactionAuthBatchStandby ->
                        old.events.map { Action.Response(null, it) }.forEach { post(it) }
                    else -> Unit
                }
            }
            is DatecsReader.State.TransactionCanceling -> {
                if (old !is DatecsReader.State.TransactionCanceling) {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }
            is DatecsReader.State.TransactionCanceled -> {
                // The completion event is forwarded only when arriving from TransactionCanceling
                // and only when it is non-null.
                if (old is DatecsReader.State.TransactionCanceling) {
                    old.completeEvent?.let { post(Action.Response(null, it)) }
                }
            }
            is DatecsReader.State.SwitchingToUpdating -> {
                if (old !is DatecsReader.State.SwitchingToUpdating) {
                    sendCommandToTransport(
                        CommandBuilder(sequence.nextValue(), 1296)
                            .data(buildDisplayScreenCommand(ReaderScreen.Hello.id))
                            .build()
                    )
                    logger.d("Displaying ${ReaderScreen.Hello} screen")
                }
            }
            is DatecsReader.State.UpdateBatching -> {
                if (old !is DatecsReader.State.UpdateBatching) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.UpdateRebooting -> {
                if (old !is DatecsReader.State.UpdateRebooting) {
                    sendCommandToTransport(state.command.toCroneCommand(sequence.nextValue()))
                }
            }
            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // The disconnect is posted once, on entry. Repeats of this state post nothing
                // more.
                if (old !is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }
            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                // The disconnect is posted once, on entry, as for the completed case.
                if (old !is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    post(Action.DisconnectTransport)
                }
            }
            is ReaderState.Disconnecting -> {
                // Disconnecting runs on every call. Observer removal waits for Disconnected.
                disconnectFromTransport()
            }
            is ReaderState.Disconnected -> {
                // This undoes the registrations made on AttachedToTransport.
                bluetoothTransport.state.removeObserver(transportObserver)
                userConfigState.removeObserver(userConfigObserver)
            }
            else -> Unit
        }
    }
}
