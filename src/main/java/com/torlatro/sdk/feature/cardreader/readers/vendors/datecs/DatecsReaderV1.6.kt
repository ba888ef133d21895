package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.bluetooth.Peripheral
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand

/**
 * State machine for [DatecsReader.State] with [Action] as input
 */
class DatecsReaderV1(
    private val peripheral: Peripheral,
    private val name: String,
    private val loop: EventsLoop,
    private val transport: ReaderV1Transport,
    private val sequence: SequenceNumberImpl,
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val transportObserver: StateObserver<ReaderV1Transport.State>,
) : DatecsReader {

    // Sends the reader commands and posts the actions that belong to entering the new state
    internal fun mutate(
        old: ReaderState,
        state: ReaderState,
    ) {
        // Branches are tested top to bottom and only the first match runs. A new state with no
        // branch here sends nothing and posts nothing.
        when {
            state is AttachedToTransport -> {
                // The transport observer added below is removed only on Disconnected or Invalid.
                // Entering AttachedToTransport again from AttachedToTransport is therefore
                // rejected rather than registering it a second time.
                if (old is AttachedToTransport) throw AssertionError("The state transition is not allowed")
                // Transport state changes are delivered to transportObserver on loop. This stays
                // in effect until the Disconnected/Invalid branch removes it.
                transport.state.addObserver(transportObserver, loop)
            }
            state is UpdateReconnecting || state is Connecting -> {
                // Connect is allowed only right after attaching or after an update has been
                // applied. Any other predecessor throws, including Connecting or
                // UpdateReconnecting itself.
                if (old is AttachedToTransport || old is UpdateApplying) {
                    transport.command(ReaderV1Transport.Command.Connect(name, peripheral))
                } else throw AssertionError("The state transition is not allowed")
            }
            // There is no check on old here, so every transition into this state sends a new
            // request, even from the same state. Each send draws a fresh sequence value.
            state is FetchingBatteryStats -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        toCroneCommand(
                            command = ManagerReaderCommand.GetInfo,
                            key = sequence.nextValue(),
                        ),
                    ),
                )
            }
            // This branch is not guarded either, so a repeated entry sends the request again with
            // the next sequence value.
            state is FetchingCardPresenceStats -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 258,
                            ).build(),
                    ),
                )
            }
            state is SwitchingToReady -> {
                // Staying in SwitchingToReady must not resend the display text. Only the first
                // entry from a different state sends it.
                if (old !is SwitchingToReady) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1281,
                                ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                    .build(),
                        ),
                    )
                }
            }

            state is SwitchingToWaitingForAmount -> {
                if (old !is SwitchingToWaitingForAmount) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1281,
                                ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                    .build(),
                        ),
                    )
                }
            }

            state is TransactionFetchingCardState -> {
                if (old !is TransactionFetchingCardState) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 258,
                                ).build(),
                        ),
                    )
                }
            }

            // This branch is unguarded, unlike SwitchingToReady. Every mutate into
            // ConfigurationStarting resends the text, even from ConfigurationStarting.
            state is ConfigurationStarting -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            state is ConfigurationFailing -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            state is SignatureCollecting -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            // The command must already be present on the state when it is first entered. A null
            // command fails here with an AssertionError instead of sending nothing.
            state is WaitingForGratuity -> {
                if (old !is WaitingForGratuity) {
                    (state.command ?: throw AssertionError("In app tipping not implemented for reader")).also {
                        // The prebuilt command is sent as carried. No sequence value is drawn for
                        // it here.
                        transport.command(ReaderV1Transport.Command.Send(it, false))
                    }
                }
            }

            state is CancelingGratuity -> {
                if (old !is CancelingGratuity) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1030,
                                ).build(),
                        ),
                    )
                }
            }

            state is ShowingGratuityErrorMessage -> {
                if (old !is ShowingGratuityErrorMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1281,
                                ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                    .build(),
                        ),
                    )
                }
            }

            state is ShowingWaitingForInstallmentMessage -> {
                if (old !is ShowingWaitingForInstallmentMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1281,
                                ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                    .build(),
                        ),
                    )
                }
            }

            // As with gratuity, the command carried by the state is sent unchanged, and the
            // sequence counter is not advanced.
            state is TransactionInitializing -> {
                if (old !is TransactionInitializing) {
                    transport.command(ReaderV1Transport.Command.Send(state.command))
                }
            }
            // The state's command gets a new sequence value only on the first entry. Staying in
            // TransactionAuthBatchWaiting consumes no further values.
            state is TransactionAuthBatchWaiting -> {
                if (old !is TransactionAuthBatchWaiting) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = toCroneCommand(state.command, sequence.nextValue()),
                        ),
                    )
                }
            }
            // Both app-side PIN cancellations send the same command. There is no guard, so each
            // transition into either state, including a self-transition, sends it again.
            state is PinEntranceCanceledByApp,
            state is OnlinePinEntranceCanceledByApp,
            -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1027,
                            ).build(),
                    ),
                )
            }

            state is WaitingCardStatus -> {
                if (old !is WaitingCardStatus) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 258,
                                ).build(),
                        ),
                    )
                }
            }

            state is ShowingRemoveCardMessage -> {
                if (old !is ShowingRemoveCardMessage) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = toCroneCommand(state.command, sequence.nextValue()),
                        ),
                    )
                }
            }

            state is DisplayApprovedMessage -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            state is ShowingPaymentCanceledMessage -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            state is ShowingThankYouMessage -> {
                transport.command(
                    ReaderV1Transport.Command.Send(
                        command =
                            CommandBuilder(
                                sequence = sequence.nextValue(),
                                command = 1281,
                            ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                .build(),
                    ),
                )
            }

            // The events collected while batching are posted after the state has changed. Each is
            // wrapped as Action.Response with a null first argument, in list order.
            state is TransactionAuthBatchDone,
            state is TransactionAuthFastContactlessApproveOnHold,
            state is TransactionAuthFastContactlessDeclinedOnHold,
            -> {
                // Replay the events collected while batching
                when (old) {
                    is TransactionAuthBatch ->
                        run {
                            // Posting happens only when the predecessor is a batching state.
                            // Coming from any other state posts nothing.
                            old.events.map { Action.Response(null, it) }.onEach(::post)
                        }
                    is TransactionAuthBatchStandby ->
                        run {
                            old.events.map { Action.Response(null, it) }.onEach(::post)
                        }
                    else -> Unit
                }
            }

            state is TransactionCanceling -> {
                if (old !is TransactionCanceling) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1027,
                                ).build(),
                        ),
                    )
                }
            }

            state is TransactionCanceled -> {
                // Only a cancel that came through TransactionCanceling can carry a completion
                // event to forward. A direct transition posts nothing.
                when (old) {
                    is TransactionCanceling -> {
                        // A null completeEvent posts nothing.
                        old.completeEvent?.let { post(Action.Response(null, it)) }
                    }
                    else -> Unit
                }
            }

            // Only the first entry shows the updating text. Repeated SwitchingToUpdating states
            // send no further display commands.
            state is SwitchingToUpdating -> {
                if (old !is SwitchingToUpdating) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command =
                                CommandBuilder(
                                    sequence = sequence.nextValue(),
                                    command = 1281,
                                ).data(state.message.buildDisplayTextPayload(alignment = 3))
                                    .build(),
                        ),
                    )
                }
            }

            // The batch command is sent once per entry, with a fresh sequence value.
            state is UpdateBatching -> {
                if (old !is UpdateBatching) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = toCroneCommand(state.command, sequence.nextValue()),
                        ),
                    )
                }
            }

            // The reboot command is sent once on entry. Repeated UpdateRebooting states do not
            // resend it.
            state is UpdateRebooting -> {
                if (old !is UpdateRebooting) {
                    transport.command(
                        ReaderV1Transport.Command.Send(
                            command = toCroneCommand(state.command, sequence.nextValue()),
                        ),
                    )
                }
            }

            // TransportDisconnected is posted once when this state is first reached. Remaining in
            // the state posts it no more.
            state is TransactionCompletedDetachedFromReader -> {
                if (old !is TransactionCompletedDetachedFromReader) {
                    post(Action.TransportDisconnected)
                }
            }

            // This is the same one-time post as for the completed case, on the failure path.
            state is TransactionFailedDetachedFromReader -> {
                if (old !is TransactionFailedDetachedFromReader) {
                    post(Action.TransportDisconnected)
                }
            }

            // There is no guard, so each mutate into Disconnecting sends Disconnect again.
            state is ReaderState.Disconnecting -> {
                transport.command(ReaderV1Transport.Command.Disconnect)
            }

            // Both end states detach the observer added on AttachedToTransport, so later transport
            // state changes no longer reach this reader.
            state is ReaderState.Disconnected,
            state is ReaderState.Invalid,
            -> {
                transport.state.removeObserver(transportObserver)
            }
        }
    }
}
