package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.CroneCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCvm
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toPaymentMethod
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toTippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent

/**
 * Turns replies from the reader into state changes. Each handler takes the current state and one
 * CroneCommand and returns the next state. A non-zero status usually means Disconnecting, and a
 * reply a handler cannot place in the current state throws UnexpectedResponseForState.
 */
internal class DatecsReaderV3(
    private val logger: Log,
    private val sequence: SequenceNumberImpl,
    override val channel: ReaderChannel,
    override val state: com.torlatro.sdk.commons.state.State<ReaderState>,
    override val readerInfo: ReaderInfo,
) : DatecsReader, MultiTransportReader {
    /**
     * A non-zero status moves to Disconnecting whatever the current state, so the status is
     * checked before the state.
     */
    private fun onOnlineAuthRequired(current: ReaderState, response: CroneCommand): ReaderState {
        if (response.status != 0) return DatecsReader.State.Disconnecting

        // Each of the four active transaction states becomes TransactionConfirmedByReader. The CVM
        // and payment method come from this reply, and the dump starts again holding only this
        // reply's raw data.
        return when (current) {
            is DatecsReader.State.TransactionInitialized ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    dump = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.TransactionMessageFromReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    dump = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    dump = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.PinEntranceCanceledByReader ->
                DatecsReader.State.TransactionConfirmedByReader(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction.mutate(response.toCvm()),
                    descriptors = current.descriptors,
                    paymentMethod = response.toPaymentMethod(),
                    dump = listOf(response.rawData()),
                    context = current.context,
                )

            is DatecsReader.State.TransactionCanceling -> {
                // While canceling, the state itself stays TransactionCanceling, so the cancel
                // still finishes.
                current.transaction.mutate(response.toCvm())
                current
            }
            else -> throw UnexpectedResponseForState(current, response)
        }
    }

    /**
     * Only the events list changes. The reply is appended after the earlier events, so they stay
     * in arrival order, and everything else is carried over as it is.
     */
    private fun onOnlineAuthResponse(
        current: DatecsReader.State.TransactionAuthBatch,
        command: CroneCommand,
        response: CroneCommand,
    ): ReaderState = DatecsReader.State.TransactionAuthBatchStandby(
        info = current.info,
        stats = current.stats,
        configuration = current.configuration,
        transaction = current.transaction,
        transactionConfig = current.transactionConfig,
        commands = current.commands,
        results = current.results,
        events = current.events + response,
        approvedPayload = current.approvedPayload,
        declinedPayload = current.declinedPayload,
    )

    /**
     * Both online PIN states lead to TransactionAuthRequired with a fresh dump of this reply. A
     * reader-side cancel also sets pinBypassed, so authorization goes on without a PIN.
     */
    private fun onOnlinePinCompleted(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            dump = listOf(response.rawData()),
        )

        is DatecsReader.State.OnlinePinEntranceCanceledByReader -> DatecsReader.State.TransactionAuthRequired(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            transactionConfig = current.transactionConfig,
            dump = listOf(response.rawData()),
            pinBypassed = true,
        )

        is DatecsReader.State.TransactionValidating -> current
        is DatecsReader.State.TransactionValidated -> current
        else -> throw UnexpectedResponseForState(current, response)
    }

    private fun onPinDigitEntered(current: ReaderState, command: CroneCommand): ReaderState {
        // A digit reply must succeed and carry exactly one value. Anything else disconnects and is
        // never read.
        if (command.status != 0 || command.size != 1) return DatecsReader.State.Disconnecting
        // The value from the reply replaces the stored digits rather than being added to them.
        val digits = command[0]

        // The state keeps its kind, so digits still update while an app-side cancel is pending.
        return when (current) {
            is DatecsReader.State.PinEntrance ->
                DatecsReader.State.PinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

            is DatecsReader.State.PinEntranceCanceledByApp ->
                DatecsReader.State.PinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    descriptors = current.descriptors,
                    context = current.context,
                )

            is DatecsReader.State.OnlinePinEntrance ->
                DatecsReader.State.OnlinePinEntrance(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    transactionConfig = current.transactionConfig,
                )

            is DatecsReader.State.OnlinePinEntranceCanceledByApp ->
                DatecsReader.State.OnlinePinEntranceCanceledByApp(
                    info = current.info,
                    stats = current.stats,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    digits = digits,
                    transactionConfig = current.transactionConfig,
                )

            else -> throw UnexpectedResponseForState(current, command)
        }
    }

    /**
     * Only a successful reply can turn PIN entry into a reader-side cancel.
     */
    private fun onPinEntranceCanceled(current: ReaderState, command: CroneCommand): ReaderState {
        if (command.status != 0) return DatecsReader.State.Disconnecting
        return when {
            // The digits typed so far are carried into the canceled state.
            current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                descriptors = current.descriptors,
                context = current.context,
            )

            current is DatecsReader.State.OnlinePinEntrance -> DatecsReader.State.OnlinePinEntranceCanceledByReader(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                digits = current.digits,
                transactionConfig = current.transactionConfig,
            )

            // When the app has already canceled, its state is kept. Every state not listed here is
            // also returned unchanged.
            current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> current

            current is DatecsReader.State.PinEntranceCanceledByApp -> current

            else -> current
        }
    }

    /**
     * The status is checked before the state, so a failed start disconnects even from a state that
     * would otherwise throw.
     */
    private fun onPinEntranceStarted(current: ReaderState, command: CroneCommand): ReaderState = when {
        command.status != 0 -> DatecsReader.State.Disconnecting

        // Every start resets digits to 0. A second start during PinEntrance therefore clears the
        // digits already counted.
        current is DatecsReader.State.TransactionInitialized -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        current is DatecsReader.State.TransactionMessageFromReader -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        // A start after the auth batch has finished begins online PIN entry, which uses
        // transactionConfig in place of descriptors and context.
        current is DatecsReader.State.TransactionAuthBatchDone -> DatecsReader.State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            transactionConfig = current.transactionConfig,
        )

        current is DatecsReader.State.PinEntrance -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = 0,
            descriptors = current.descriptors,
            context = current.context,
        )

        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * The reply is not inspected, so any reply completes the switch to the stored nextState. In
     * other states it is ignored.
     */
    private fun onSetBrightness(current: ReaderState, response: CroneCommand): ReaderState = when (current) {
        is DatecsReader.State.SwitchingBrightness -> current.nextState
        else -> current
    }

    /**
     * Pairing replies count only in Unauthorized and VerifyKey. Anywhere else they leave the state
     * unchanged.
     */
    private fun onStartPairing(current: ReaderState, command: CroneCommand): ReaderState = when {
        current is DatecsReader.State.Unauthorized -> {
            if (command.status != 0) {
                DatecsReader.State.PairingFailed
            } else {
                // Byte 1 holds the length of the data that follows from byte 2 on.
                val length = command[1]
                // If fewer bytes follow than the length says, the end of data stays zero-filled.
                val data = ByteArray(length.toInt())
                command.asSequence().drop(2).take(length.toInt()).forEachIndexed { index, byte ->
                    data[index] = byte
                }
                // Byte 0 is passed on as is, next to the copied data.
                DatecsReader.State.PairingStarted(command[0], data)
            }
        }

        // A successful key check leads to Unknown, not straight to a ready state. A failure leads
        // to InvalidKey.
        current is DatecsReader.State.VerifyKey -> {
            if (command.status != 0) {
                DatecsReader.State.InvalidKey
            } else {
                DatecsReader.State.Unknown
            }
        }

        else -> current
    }

    /**
     * Waiting for a tip and showing a tip error are handled the same way: the reply is parsed into
     * the gratuity result with the same request limits.
     */
    private fun onTippingCompleted(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is DatecsReader.State.WaitingForGratuity -> {
            response.parseToGratuityProvided(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents
            )
        }

        current is DatecsReader.State.ShowingTippingAmountError -> {
            response.parseToGratuityProvided(
                info = current.info,
                stats = current.stats,
                configuration = current.configuration,
                transaction = current.transaction,
                requestType = current.requestType,
                maxPercentage = current.maxPercentage,
                allowCents = current.allowCents
            )
        }

        // Once a gratuity cancel is under way, any reply ends in TransactionDeclined, and
        // transactionConfig is dropped.
        current is DatecsReader.State.CancelingGratuity -> {
            DatecsReader.State.TransactionDeclined(
                info = current.info,
                stats = current.stats,
                reason = current.reason,
                configuration = current.configuration,
                transaction = current.transaction,
                transactionConfig = null,
            )
        }

        else -> current
    }

    /**
     * Progress replies with a non-zero status are ignored rather than treated as disconnects.
     */
    private fun onTippingInProgress(current: ReaderState, response: CroneCommand): ReaderState = when {
        current is DatecsReader.State.WaitingForGratuity -> {
            if (response.status != 0) {
                current
            } else {
                val tippingEvent = response.toTippingEvent()
                logger.d("tippingEvent: $tippingEvent")

                // AmountError and PayWithError both lead to TippingAmountErrorReceived, carrying
                // the error and style from the event. Any other event stays in waiting, holding
                // the latest event.
                when (tippingEvent) {
                    is TippingEvent.AmountError -> {
                        DatecsReader.State.TippingAmountErrorReceived(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            error = tippingEvent.error,
                            style = tippingEvent.style,
                        )
                    }

                    is TippingEvent.PayWithError -> {
                        DatecsReader.State.TippingAmountErrorReceived(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            error = tippingEvent.error,
                            style = tippingEvent.style,
                        )
                    }

                    else -> {
                        DatecsReader.State.WaitingForGratuity(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            event = tippingEvent,
                        )
                    }
                }
            }
        }

        current is DatecsReader.State.ShowingTippingAmountError -> {
            if (response.status != 0) {
                current
            } else {
                when (val tippingEvent = response.toTippingEvent()) {
                    is TippingEvent.AmountError -> {
                        // The same error reported again keeps the current state, so it is not
                        // shown twice. A different error goes through TippingAmountErrorReceived
                        // again.
                        if (tippingEvent.error != current.error.v3ErrorType) {
                            DatecsReader.State.TippingAmountErrorReceived(
                                info = current.info,
                                stats = current.stats,
                                configuration = current.configuration,
                                transaction = current.transaction,
                                requestType = current.requestType,
                                maxPercentage = current.maxPercentage,
                                allowCents = current.allowCents,
                                command = current.command,
                                error = tippingEvent.error,
                                style = tippingEvent.style,
                            )
                        } else {
                            current
                        }
                    }

                    is TippingEvent.PayWithError -> {
                        // A PayWithError is ignored while an error is already showing.
                        current
                    }

                    else -> {
                        // Any other event clears the error and returns to waiting with that event.
                        DatecsReader.State.WaitingForGratuity(
                            info = current.info,
                            stats = current.stats,
                            configuration = current.configuration,
                            transaction = current.transaction,
                            requestType = current.requestType,
                            maxPercentage = current.maxPercentage,
                            allowCents = current.allowCents,
                            command = current.command,
                            event = tippingEvent,
                        )
                    }
                }
            }
        }

        else -> current
    }

    /**
     * A cancel reply while an app-side PIN cancel is pending returns to PIN entry, keeping the
     * digits entered so far.
     */
    private fun onTransactionCanceled(current: ReaderState, command: CroneCommand): ReaderState = when {
        current is DatecsReader.State.PinEntranceCanceledByApp -> DatecsReader.State.PinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            descriptors = current.descriptors,
            context = current.context,
        )

        current is DatecsReader.State.OnlinePinEntranceCanceledByApp -> DatecsReader.State.OnlinePinEntrance(
            info = current.info,
            stats = current.stats,
            configuration = current.configuration,
            transaction = current.transaction,
            digits = current.digits,
            transactionConfig = current.transactionConfig,
        )

        // A transaction the reader already canceled ignores further cancel replies.
        current is DatecsReader.State.TransactionCanceledByReader -> current
        current is DatecsReader.State.TransactionCanceling -> {
            // Status 30 ends the transaction as declined. Every other status, 0 included, ends it
            // as canceled. Both keep the reason and showFailureMessage.
            if (command.status == 30) {
                DatecsReader.State.TransactionDeclined(
                    info = current.info,
                    stats = current.stats,
                    reason = current.reason,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    showFailureMessage = current.showFailureMessage,
                )
            } else {
                DatecsReader.State.TransactionCanceled(
                    info = current.info,
                    stats = current.stats,
                    reason = current.reason,
                    configuration = current.configuration,
                    transaction = current.transaction,
                    transactionConfig = current.transactionConfig,
                    showFailureMessage = current.showFailureMessage,
                )
            }
        }

        else -> throw UnexpectedResponseForState(current, command)
    }

    /**
     * Since this is an AssertionError, it is an Error, so catch blocks for Exception do not catch
     * it.
     */
    class UnexpectedResponseForState(state: ReaderState, command: CroneCommand) :
        AssertionError("Command $command is not expected in state $state")
}
