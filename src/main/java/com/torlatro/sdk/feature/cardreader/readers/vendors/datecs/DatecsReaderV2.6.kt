package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.transport.TransportType
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CommandBuilder
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.buildDisplayTextPayload
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.DatecsReaderTransportNavigator
import kotlinx.coroutines.flow.StateFlow

/**
 * Reader state machine driven by mutate(). Observers are registered on the events loop when the
 * reader attaches to the transport and removed again on Disconnected, so they are only active
 * between those two states.
 */
class DatecsReaderV2 private constructor(
    private val transportNavigator: DatecsReaderTransportNavigator,
    private val bluetoothTransport: ReaderV2Transport,
    private val loop: EventsLoop,
    private val userConfigState: com.torlatro.sdk.commons.state.State<UserConfig>,
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    private val transportObserver: StateObserver<ReaderV2Transport.State>,
    private val userConfigObserver: StateObserver<UserConfig>,
) : DatecsReader, MultiTransportReader {
    /**
     * Every command built here takes a fresh value from this counter. States that skip sending on
     * re-entry also skip advancing it.
     */
    private val sequence = SequenceNumberImpl()

    /**
     * Delegated to the navigator, which owns which transport is active.
     */
    override val activeTransportType: StateFlow<TransportType>
        get() = transportNavigator.transportType
    override val previousActiveTransportType: TransportType get() = transportNavigator.previousActiveTransportType

    // Reacts to a state transition by sending the matching command to the transport or posting actions
    internal fun mutate(old: ReaderState, next: ReaderState) {
        // Each branch acts on entering `next`. Many branches compare with `old` so that staying in
        // the same state does not send the same command twice.
        when (next) {
            // Attaching straight out of Connecting is treated as a programming error, not a
            // recoverable state.
            DatecsReader.State.AttachedToTransport -> when (old) {
                is ReaderState.Connecting -> throw AssertionError("The state transition is not allowed")

                else -> {
                    // Registered on `loop`, so callbacks run on the events loop thread. Removed in
                    // the Disconnected branch, and nothing here prevents a second registration if
                    // this state is entered twice before then.
                    userConfigState.addObserver(userConfigObserver, loop)
                    bluetoothTransport.state.addObserver(transportObserver, loop)
                }
            }
            
            is DatecsReader.State.Connecting, is DatecsReader.State.UpdateReconnecting -> when (old) {
                is DatecsReader.State.DeepSleep, is DatecsReader.State.AttachedToTransport, is DatecsReader.State.UpdateApplying -> {
                    // The flag is true only when reconnecting as part of an update. Entering
                    // either state from anything other than DeepSleep, AttachedToTransport or
                    // UpdateApplying throws.
                    connectToTransport(next is DatecsReader.State.UpdateReconnecting)
                }
                else -> {
                    throw AssertionError("The state transition is not allowed")
                }
            }

            is DatecsReader.State.Unknown -> when (old) {
                is DatecsReader.State.VerifyKey -> {
                    // Leaving VerifyKey for Unknown applies the encryption that was being
                    // verified, taken from the old state, not the new one.
                    setTransportEncryption(old.encryption)
                }

                else -> {
                    // Ignore
                }
            }
            
            is DatecsReader.State.VerifyKey -> {
                // Only the key check value is sent to the reader, not the key itself.
                sendCommandToTransport(
                    DatecsReaderCommand.VerifyKey(next.encryption.kcv).toCroneCommand(sequence.nextValue())
                )
            }
            
            is DatecsReader.State.ConfigurationStarting -> {
                // Same display-text command and alignment as every other message-showing state
                // below. Only the message differs.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }
            
            is DatecsReader.State.Resetting -> {
                // The reset command is handed to the transport before the disconnect is posted, so
                // it goes out ahead of the teardown.
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 256).build()
                )
                post(Action.DisconnectTransport)
            }

            is DatecsReader.State.ConfigurationFailing -> {
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }
            
            is DatecsReader.State.AwaitingAwake -> {
                // Goes to the transport directly rather than through sendCommandToTransport, so no
                // sequence number is used.
                bluetoothTransport.command(ReaderV2Transport.Command.WakeUp(next.wakeUpChain))
            }

            is DatecsReader.State.FetchingBatteryStats -> {
                // The shared manager GetInfo command is reused here and serialised with this
                // reader's sequence number.
                sendCommandToTransport(ManagerReaderCommand.GetInfo.toCroneCommand(sequence.nextValue()))
            }

            is DatecsReader.State.FetchingCardPresenceStats -> {
                sendCommandToTransport(
                    CommandBuilder(sequence.nextValue(), 258).build()
                )
            }

            is DatecsReader.State.SwitchingToReady -> {
                // Sent only on first entry. A repeated SwitchingToReady, for example with a
                // changed message, does not redraw the display.
                if (old !is DatecsReader.State.SwitchingToReady) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1281
                        ).data(
                            buildDisplayTextPayload(
                                message = next.message,
                                alignment = 3
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.SwitchingToWaitingForAmount -> {
                if (old !is DatecsReader.State.SwitchingToWaitingForAmount) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1281
                        ).data(
                            buildDisplayTextPayload(
                                message = next.message,
                                alignment = 3
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.TransactionFetchingCardState -> {
                // The card-state request goes out once per entry. Staying in this state waits for
                // the existing reply.
                if (old !is DatecsReader.State.TransactionFetchingCardState) {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            258
                        ).build()
                    )
                }
            }

            is DatecsReader.State.WaitingForGratuity -> {
                if (old is DatecsReader.State.WaitingForGratuity) {
                    // no action
                } else {
                    // The command arrives already built in the state, so no sequence number is
                    // taken here. A null command means tipping is not supported for this reader
                    // and fails hard. This is the only call that passes `false`.
                    sendCommandToTransport(
                        next.command
                            ?: throw AssertionError("In app tipping not implemented for reader"),
                        false
                    )
                }
            }

            is DatecsReader.State.CancelingGratuity -> {
                if (old is DatecsReader.State.CancelingGratuity) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1030
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingGratuityErrorMessage -> {
                if (old is DatecsReader.State.ShowingGratuityErrorMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1281
                        ).data(
                            buildDisplayTextPayload(
                                message = next.message,
                                alignment = 3
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingWaitingForInstallmentMessage -> {
                if (old is DatecsReader.State.ShowingWaitingForInstallmentMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1281
                        ).data(
                            buildDisplayTextPayload(
                                message = next.message,
                                alignment = 3
                            )
                        ).build()
                    )
                }
            }
            
            is DatecsReader.State.TransactionInitializing -> {
                if (old is DatecsReader.State.TransactionInitializing) {
                    // no action
                } else {
                    // Prebuilt command from the state. It is sent as is, without a new sequence
                    // number.
                    sendCommandToTransport(next.command)
                }
            }

            is DatecsReader.State.TransactionAuthBatchWaiting -> {
                if (old is DatecsReader.State.TransactionAuthBatchWaiting) {
                    // no action
                } else {
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.PinEntranceCanceledByApp,
            is DatecsReader.State.OnlinePinEntranceCanceledByApp -> {
                // Only re-entry from PinEntranceCanceledByApp is suppressed. Any other previous
                // state, including OnlinePinEntranceCanceledByApp, sends the cancel command again.
                if (old is DatecsReader.State.PinEntranceCanceledByApp) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1027
                        ).build()
                    )
                }
            }
            
            is DatecsReader.State.SignatureCollecting -> {
                // No re-entry guard here or in the approved, thank-you and payment-canceled
                // branches below, so each transition into them redraws the message.
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }

            is DatecsReader.State.WaitingCardStatus -> {
                if (old is DatecsReader.State.WaitingCardStatus) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            258
                        ).build()
                    )
                }
            }

            is DatecsReader.State.ShowingRemoveCardMessage -> {
                if (old is DatecsReader.State.ShowingRemoveCardMessage) {
                    // no action
                } else {
                    sendCommandToTransport(
                        next.command.toCroneCommand(sequence.nextValue())
                    )
                }
            }
            
            is DatecsReader.State.DisplayApprovedMessage -> {
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }

            is DatecsReader.State.ShowingThankYouMessage -> {
                sendCommandToTransport(

                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }

            is DatecsReader.State.ShowingPaymentCanceledMessage -> {
                sendCommandToTransport(
                    CommandBuilder(
                        sequence.nextValue(),
                        1281
                    ).data(
                        buildDisplayTextPayload(
                            message = next.message,
                            alignment = 3
                        )
                    ).build()
                )
            }

            is DatecsReader.State.TransactionAuthBatchDone,
            is DatecsReader.State.TransactionAuthFastContactlessApproveOnHold,
            is DatecsReader.State.TransactionAuthFastContactlessDeclinedOnHold -> {
                // Events buffered while batching are posted as responses in list order once the
                // batch settles. Arriving from any other state posts nothing.
                if (old is DatecsReader.State.TransactionAuthBatch) {
                    val oldAuthorize =
                        (old as DatecsReader.State.TransactionAuthBatch).events
                    oldAuthorize.map {
                        Action.Response(null, it)
                    }.forEach {
                        post(it)
                    }
                } else if (old is DatecsReader.State.TransactionAuthBatchStandby) {
                    val oldAuthorize =
                        (old as DatecsReader.State.TransactionAuthBatchStandby).events
                    oldAuthorize.map {
                        Action.Response(null, it)
                    }.forEach {
                        post(it)
                    }
                }
            }

            is DatecsReader.State.TransactionCanceling -> {
                if (old is DatecsReader.State.TransactionCanceling) {
                    // no action
                } else {
                    sendCommandToTransport(CommandBuilder(sequence.nextValue(), 1027).build())
                }
            }

            is DatecsReader.State.TransactionCanceled -> {
                // The completion event is posted only when the cancel came through
                // TransactionCanceling and that state carried one. Reaching TransactionCanceled
                // any other way posts nothing.
                if (old is DatecsReader.State.TransactionCanceling) {
                    (old as DatecsReader.State.TransactionCanceling).completeEvent?.also {
                        post(Action.Response(null, it))
                    }
                } else {
                    // unexpected state
                }
            }

            is DatecsReader.State.SwitchingToUpdating -> {
                if (old is DatecsReader.State.SwitchingToUpdating) {
                    // no action
                } else {
                    sendCommandToTransport(
                        CommandBuilder(
                            sequence.nextValue(),
                            1281
                        ).data(
                            buildDisplayTextPayload(
                                message = next.message,
                                alignment = 3
                            )
                        ).build()
                    )
                }
            }

            is DatecsReader.State.UpdateBatching -> {
                if (old is DatecsReader.State.UpdateBatching) {
                    // no action
                } else {
                    // The update step's command is serialised with a new sequence number once per
                    // entry into UpdateBatching.
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.UpdateRebooting -> {
                if (old is DatecsReader.State.UpdateRebooting) {
                    // no action
                } else {
                    sendCommandToTransport(next.command.toCroneCommand(sequence.nextValue()))
                }
            }

            is DatecsReader.State.TransactionCompletedDetachedFromReader -> {
                // The transaction outcome is already settled, so the reader link is dropped once.
                // Repeated entries do not post a second disconnect.
                if (old is DatecsReader.State.TransactionCompletedDetachedFromReader) {
                    // no action
                } else {
                    // disconnect from reader
                    post(Action.DisconnectTransport)
                }
            }

            is DatecsReader.State.TransactionFailedDetachedFromReader -> {
                if (old is DatecsReader.State.TransactionFailedDetachedFromReader) {
                    // no action
                } else {
                    // disconnect from reader
                    post(Action.DisconnectTransport)
                }
            }

            is ReaderState.Disconnecting -> {
                // Runs on every entry into Disconnecting, with no check against the previous
                // state.
                disconnectFromTransport()
            }

            is ReaderState.Disconnected -> {
                // Undoes both registrations made on AttachedToTransport, so that no further
                // transport or config updates reach this reader.
                bluetoothTransport.state.removeObserver(transportObserver)
                userConfigState.removeObserver(userConfigObserver)
            }

            else -> {
            }
        }
    }
}
