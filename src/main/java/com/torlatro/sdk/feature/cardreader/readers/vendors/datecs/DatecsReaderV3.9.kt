package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.create
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderStats
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReader.State.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.CancelGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.CloseTippingAmountError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.DescriptorFetcherBatch
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.DescriptorFetcherFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.FailGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.FailInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.InitTransaction
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.InitTransactionFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestAuth
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestGratuity
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.RequestValidation
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SelectInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SendWakeupChain
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetFinalAmount
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetGratuityValue
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.SetHasDescriptors
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.ShowGratuityErrorMessage
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.ShowTippingAmountError
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.StartTransaction
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.UpdateDescriptorsDone
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.UpdateDescriptorsFailed
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.WaitForInstallment
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV3.Action.WakeUp
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.crone.toCroneCommand
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType

// The reduce overloads turn a reader state and an action into the next reader state.
public class DatecsReaderV3 : DatecsReader, MultiTransportReader {
    /**
     * One counter numbers every command built here, so each gratuity request and each transaction
     * init takes a fresh value.
     */
    private val sequence: SequenceNumberImpl

    /**
     * Both descriptor-fetch states go on to battery stats, with new stats built from the status
     * that came with the action.
     */
    private fun reduce(current: ReaderState, done: UpdateDescriptorsDone): ReaderState {
        return when (current) {
            is FetchUpdateDescriptors -> FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(status = done.status)
            )
            is FetchUpdateDescriptorsBatch -> FetchingBatteryStats(
                current.info,
                current.configuration,
                CardReaderStats.create(status = done.status)
            )
            else -> current.throwIfConnected(done)
        }
    }

    /**
     * A descriptor update failure while fetching turns into a configuration failure that keeps the
     * reader info together with the error and message.
     */
    private fun reduce(current: ReaderState, failed: UpdateDescriptorsFailed): ReaderState {
        return when (current) {
            is FetchUpdateDescriptors -> ConfigurationFailing(current.info, failed.error, failed.message)
            is FetchUpdateDescriptorsBatch -> ConfigurationFailing(current.info, failed.error, failed.message)
            else -> current.throwIfConnected(failed)
        }
    }

    /**
     * Starting a transaction from UpdateStarted, UpdateFailed or UpdateBatch leaves the update
     * state behind. UpdateBatching is the one update state that stays where it is.
     */
    private fun reduce(current: ReaderState, transaction: StartTransaction): ReaderState {
        val newState = when (current) {
            is Ready -> TransactionStarted(current.info, current.stats, current.configuration, transaction.transaction)
            is WaitingForAmount -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateStarted -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateFailed -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateBatch -> TransactionStarted(
                current.info,
                current.stats,
                current.configuration,
                transaction.transaction
            )
            is UpdateBatching -> UpdateBatching(
                current.info,
                current.stats,
                current.configuration,
                current.command,
                transaction.transaction
            )
            else -> current.throwIfConnected(transaction)
        }
        // Only a TransactionStarted result gets the brightness step. An UpdateBatching result
        // keeps its batch running and just holds the new transaction.
        return if (newState is TransactionStarted) { // set brightness level at the start of next transaction
            createSwitchingBrightnessOrNext(100, newState)
        } else newState // any next state with TransactionStarted will be set brightness to 100%
    }

    /**
     * The fetch starts with the batch commands from the action and an empty list of results.
     */
    private fun reduce(current: ReaderState, batch: DescriptorFetcherBatch): ReaderState {
        return when (current) {
            is HasFinalAmount -> FetchDescriptorsBatch(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                batch.commands,
                listOf()
            )
            else -> current.throwIfConnected(batch)
        }
    }

    /**
     * If the descriptors cannot be fetched, the transaction is declined at once with the fetcher's
     * reason.
     */
    private fun reduce(current: ReaderState, failed: DescriptorFetcherFailed): ReaderState {
        return when (current) {
            is HasFinalAmount -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            else -> current.throwIfConnected(failed)
        }
    }

    /**
     * If a cancel comes in while descriptors are being fetched, finishing the fetch gives a
     * decline using the reason stored at cancel time, not HasDescriptors.
     */
    private fun reduce(current: ReaderState, descriptors: SetHasDescriptors): ReaderState {
        return when (current) {
            is FetchDescriptorsCanceled -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                current.reason
            )
            is FetchDescriptorsBatch -> HasDescriptors(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                descriptors.descriptors
            )
            else -> current.throwIfConnected(descriptors)
        }
    }

    private fun reduce(current: ReaderState, gratuity: RequestGratuity): ReaderState {
        // A gratuity request for a different transaction id, or one made outside a transaction
        // state, leaves the state unchanged instead of reaching throwIfConnected.
        return if (current is TransactionReaderStates && current.transaction.id == gratuity.transaction.id) {
            // These support checks run before any state check. An unknown request type, or
            // firmware older than the type's minPAVersionCode, gives GratuityTypeNotSupported from
            // any transaction state with a matching id.
            when {
                gratuity.requestType !is GratuityRequestType.Total &&
                    gratuity.requestType !is GratuityRequestType.Extra &&
                    gratuity.requestType !is GratuityRequestType.Percent -> GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents
                )
                // if version < gratuity.requestType.minPAVersionCode
                current.info.software.softwareVersionCode < gratuity.requestType.minPAVersionCode -> GratuityTypeNotSupported(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    gratuity.requestType,
                    gratuity.maxPercentage,
                    gratuity.allowCents,
                )
                // nextValue() runs only on the branches that build a WaitingForGratuity, so other
                // outcomes do not use up a sequence number.
                current is TransactionStarted ->
                    WaitingForGratuity(
                        current.info,
                        current.stats,
                        current.configuration,
                        gratuity.transaction,
                        gratuity.requestType,
                        gratuity.maxPercentage,
                        gratuity.allowCents,
                        gratuity.command.toCroneCommand(sequence.nextValue())
                    )
                // if gratuity re-requested from tipping error message
                current is GratuityErrorMessageShown ->
                    WaitingForGratuity(
                        current.info,
                        current.stats,
                        current.configuration,
                        gratuity.transaction,
                        gratuity.requestType,
                        gratuity.maxPercentage,
                        gratuity.allowCents,
                        gratuity.command.toCroneCommand(sequence.nextValue())
                    )
                // A late gratuity request in these end states leaves the state unchanged.
                current is TransactionDeclined ||
                current is TransactionReaderStates.Failing ||
                current is TransactionReaderStates.Completed
                -> current
                else -> current.throwIfConnected(gratuity)
            }
        } else current
    }

    /**
     * A cancel is accepted only while a cancel is already requested for the same transaction.
     */
    private fun reduce(current: ReaderState, gratuity: CancelGratuity): ReaderState {
        return if (current is CancelGratuityRequested &&
            current.transaction.id == gratuity.id
        ) {
            CancelingGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                gratuity.reason
            )
        } else current.throwIfConnected(gratuity)
    }

    /**
     * A gratuity failure can decline the transaction either before the tip prompt
     * (TransactionStarted) or after the tip was given (GratuityProvided). The ids must match.
     */
    private fun reduce(current: ReaderState, gratuity: FailGratuity): ReaderState {
        return if (current is TransactionStarted && current.transaction.id == gratuity.id
        ) {
            TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                gratuity.reason
            )
        } else {
            if (current is GratuityProvided && current.transaction.id == gratuity.id) {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    gratuity.reason
                )
            } else {
                current.throwIfConnected(gratuity)
            }
        }
    }

    /**
     * The new state takes value.transaction, not current.transaction, so the transaction carried
     * by the action replaces the stored one. Only the GratuityProvided path keeps a
     * tippingCompletedEvent.
     */
    private fun reduce(current: ReaderState, value: SetGratuityValue): ReaderState {
        return if (current is TransactionStarted && current.transaction.id == value.transaction.id) {
            HasGratuityValue(
                current.info,
                current.stats,
                current.configuration,
                value.transaction
            )
        } else {
            if (current is GratuityProvided && current.transaction.id == value.transaction.id) {
                HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction,
                    current.tippingCompletedEvent
                )
            } else if (current is GratuityTypeNotSupported &&
                current.transaction.id == value.transaction.id
            ) { // continue tx
                // This path lets the transaction go on without a tip when the gratuity type was
                // rejected.
                HasGratuityValue(
                    current.info,
                    current.stats,
                    current.configuration,
                    value.transaction
                )
            } else {
                current.throwIfConnected(value)
            }
        }
    }

    /**
     * The request settings are copied forward so that a later gratuity request can ask for the tip
     * again.
     */
    private fun reduce(current: ReaderState, message: ShowGratuityErrorMessage): ReaderState {
        return if (current is GratuityProvided && current.transaction.id == message.id) {
            ShowingGratuityErrorMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                message.error,
                message.message,
                readerPrompt = message.readerPrompt
            )
        } else {
            current.throwIfConnected(message)
        }
    }

    /**
     * An error that does not match the current TippingAmountErrorReceived is dropped, leaving the
     * state unchanged. The pending command is kept so it can be sent again after the error closes.
     */
    private fun reduce(current: ReaderState, e: ShowTippingAmountError): ReaderState {
        return if (current is TippingAmountErrorReceived && current.transaction.id == e.id) {
            ShowingTippingAmountError(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                e.error,
                e.message,
                command = current.command,
                readerPrompt = e.readerPrompt
            )
        } else current
    }

    /**
     * There is no transaction id check here. The stored command is reused with its old sequence
     * number rather than being rebuilt.
     */
    private fun reduce(current: ReaderState, e: CloseTippingAmountError): ReaderState {
        return if (current is ShowingTippingAmountError) {
            // if gratuity re-requested from tipping error message
            WaitingForGratuity(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.requestType,
                current.maxPercentage,
                current.allowCents,
                current.command,
                null
            )
        } else current
    }

    /**
     * Installments can fail either before the prompt (HasGratuityValue) or while waiting for a
     * choice. Both give a decline with the action's reason.
     */
    private fun reduce(current: ReaderState, installment: FailInstallment): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == installment.id) {
            TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                installment.reason
            )
        } else {
            if (current is WaitingForInstallment && current.transaction.id == installment.id) {
                TransactionDeclined(
                    current.info,
                    current.stats,
                    current.configuration,
                    current.transaction,
                    null,
                    installment.reason
                )
            } else {
                current.throwIfConnected(installment)
            }
        }
    }

    /**
     * Installments can only begin once the gratuity value is set. The selection itself is accepted
     * only from WaitingForInstallment.
     */
    private fun reduce(current: ReaderState, installment: WaitForInstallment): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == installment.id) {
            ShowingWaitingForInstallmentMessage(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.options,
                installment.message,
                null,
                installment.readerPrompt
            )
        } else {
            current.throwIfConnected(installment)
        }
    }

    private fun reduce(current: ReaderState, installment: SelectInstallment): ReaderState {
        return if (current is WaitingForInstallment && current.transaction.id == installment.id) {
            InstallmentSelected(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                installment.option
            )
        } else {
            current.throwIfConnected(installment)
        }
    }

    /**
     * There are two ways to reach the final amount: straight from the gratuity value, or after an
     * installment choice. The transaction from the action replaces the stored one.
     */
    private fun reduce(current: ReaderState, amount: SetFinalAmount): ReaderState {
        return if (current is HasGratuityValue && current.transaction.id == amount.transaction.id) {
            HasFinalAmount(
                current.info,
                current.stats,
                current.configuration,
                amount.transaction
            )
        } else {
            if (current is InstallmentSelected && current.transaction.id == amount.transaction.id) {
                HasFinalAmount(
                    current.info,
                    current.stats,
                    current.configuration,
                    amount.transaction
                )
            } else {
                current.throwIfConnected(amount)
            }
        }
    }

    /**
     * Initialising the transaction needs the fetched descriptors and takes the next sequence
     * number for its command.
     */
    private fun reduce(current: ReaderState, transaction: InitTransaction): ReaderState {
        return when (current) {
            is HasDescriptors -> TransactionFetchingCardState(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                current.descriptors,
                transaction.context,
                transaction.command.toCroneCommand(sequence.nextValue())
            )
            else -> current.throwIfConnected(transaction)
        }
    }

    /**
     * Online auth is requested only after the reader confirmed the same transaction.
     */
    private fun reduce(current: ReaderState, auth: RequestAuth): ReaderState {
        return if (current is TransactionConfirmedByReader && current.transaction.id == auth.id) {
            TransactionAuthRequired(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                auth.config,
                auth.response
            )
        } else {
            current.throwIfConnected(auth)
        }
    }

    /**
     * Validation starts only after the reader canceled the same transaction. The new state begins
     * with the flag set to false.
     */
    private fun reduce(current: ReaderState, validation: RequestValidation): ReaderState {
        return if (current is TransactionCanceledByReader && current.transaction.id == validation.id) {
            TransactionValidating(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                validation.config,
                validation.response,
                false
            )
        } else {
            current.throwIfConnected(validation)
        }
    }

    /**
     * A wake-up outside Sleeping leaves the state unchanged. cnValue is carried into WakingUp.
     */
    private fun reduce(current: ReaderState, up: WakeUp): ReaderState {
        return if (current is Sleeping) WakingUp(current.cnValue)
        else current
    }

    /**
     * The wake-up chain must come after WakeUp. Any other state goes to throwIfConnected.
     */
    private fun reduce(current: ReaderState, chain: SendWakeupChain): ReaderState {
        return if (current is WakingUp) AwaitingAwake(chain.data)
        else current.throwIfConnected(chain)
    }

    /**
     * An init failure declines from HasDescriptors, before the init command state exists, or from
     * TransactionInitializationFailed.
     */
    private fun reduce(current: ReaderState, failed: InitTransactionFailed): ReaderState {
        return when (current) {
            is HasDescriptors -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            is TransactionInitializationFailed -> TransactionDeclined(
                current.info,
                current.stats,
                current.configuration,
                current.transaction,
                null,
                failed.reason
            )
            else -> current.throwIfConnected(failed)
        }
    }

}
