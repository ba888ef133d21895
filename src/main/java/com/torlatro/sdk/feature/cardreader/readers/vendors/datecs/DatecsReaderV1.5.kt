package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.payment.GratuityManager
import com.torlatro.sdk.feature.cardreader.payment.InstallmentManager
import com.torlatro.sdk.feature.cardreader.payment.PaymentCanceledMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.RemoveCardCommand
import com.torlatro.sdk.feature.cardreader.payment.ThankYouMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedMessageCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionAuthorizerReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderCommands
import com.torlatro.sdk.feature.cardreader.payment.TransactionSignatureCollectorReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.TransactionValidatorStateReaderCommand
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsDescriptorsFetcherCommands
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.DatecsTransactionsInitializer
import com.torlatro.sdk.feature.cardreader.payment.vendors.datecs.TransactionPaymentMessagesManager
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.DatecsReaderV1.Action.*
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reader adapter that turns every ReaderCommand it recognises into a nested Action and hands that
 * to action(). This class keeps no state of its own, so all transaction, update and configuration
 * logic lives behind action(). Adding a new command type means adding a branch here. Without one,
 * the command falls into the generic Request path at the bottom instead of getting its own Action.
 */
internal class DatecsReaderV1(private val logger: Log) : DatecsReader {
    
    // Dispatches incoming reader commands to the matching Action and runs it.
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields, so transaction data,
        // payloads and signatures carried by the command do not reach the log from here. This line
        // runs before dispatch, so every command is logged, including the accessibility ones that
        // then throw.
        logger.d("Command: ${command::class.java.simpleName}")
        
        // Kotlin evaluates these `is` checks top to bottom and takes the first match. If one
        // command class ever extends another, the more specific branch has to stay above the
        // general one, or it will never be reached. The else branch must stay last: it catches
        // every unlisted command, wraps it in Request and returns the inverse of what action()
        // reports, unlike every other branch, which returns action()'s result unchanged. Most
        // branches copy individual fields out of the command rather than passing the command
        // itself, so any field added to a command class is ignored until it is threaded into the
        // matching Action here. A few branches, such as the remove-card and software-update ones,
        // name the Action with its DatecsReaderV1.Action prefix even though Action.* is imported.
        // Either form resolves to the same nested class.
        return when (command) {
            is ManagerReaderCommand.Connect -> action(Connect)
            is ManagerReaderCommand.Disconnect -> action(Disconnect)
            
            is ReaderConfigurator.Command.SetNotConfigured -> action(SetNotConfiguredState)
            is ReaderConfigurator.Command.Start -> action(ConfigurationStart(command.message, command.context))
            is ReaderConfigurator.Command.Batch -> action(ConfigurationBatch(command.commands, command.context))
            is ReaderConfigurator.Command.BatchResult -> action(ConfigurationBatchResult(command.results, command.context))
            is ReaderConfigurator.Command.FinishCommunication -> action(
                FinishConfigurationCommand(
                    command.namedCommands,
                    command.softwareUpdate,
                    command.pinByPassSupport,
                )
            )
            is ReaderConfigurator.Command.SetDone -> action(ConfigurationDone(command.configuration))
            is ReaderConfigurator.Command.SetFailed -> action(ConfigurationFailed(command.error, command.message))
            
            is DatecsUpdateDescriptorsFetcher.Command.Batch -> action(UpdateDescriptorsBatch(command.context, command.commands))
            is DatecsUpdateDescriptorsFetcher.Command.Done -> action(UpdateDescriptorsDone(command.status))
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> action(UpdateDescriptorsFailed(command.error, command.message))
            
            is TransactionReaderCommands.Start -> action(StartTransaction(command.transaction))
            is TransactionReaderCommands.Approved -> action(TransactionApproved(command.id, command.payload))
            
            is DatecsDescriptorsFetcherCommands.SetBatch -> action(DescriptorFetcherBatch(command.commands))
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> action(SetHasDescriptors(command.descriptors))
            is DatecsDescriptorsFetcherCommands.Failed -> action(DescriptorFetcherFailed(command.reason))
            
            is GratuityManager.Command.RequestGratuity -> action(
                RequestGratuity(
                    command.transaction,
                    command.requestType,
                    command.maxPercentage,
                    command.allowCents,
                    command.command,
                )
            )
            is GratuityManager.Command.SetGratuityValue -> action(SetGratuityValue(command.transaction))
            is GratuityManager.Command.ShowErrorMessage -> action(
                ShowGratuityErrorMessage(
                    command.transactionId,
                    command.message,
                    command.error,
                )
            )
            is GratuityManager.Command.CancelGratuity -> action(CancelGratuity(command.transactionId, command.reason))
            is GratuityManager.Command.Failed -> action(FailGratuity(command.transactionId, command.reason))
            
            is InstallmentManager.Command.WaitForInstallment -> action(
                WaitForInstallment(
                    command.id,
                    command.options,
                    command.message,
                )
            )
            is InstallmentManager.Command.SelectInstallment -> action(
                SelectInstallment(
                    command.id,
                    command.option,
                )
            )
            is InstallmentManager.Command.SetFinalAmount -> action(SetFinalAmount(command.transaction))
            is InstallmentManager.Command.Failed -> action(FailInstallment(command.transactionId, command.reason))
            
            is DatecsTransactionsInitializer.Command.RunCommand ->
                action(InitTransaction(command.command, command.context))
            is DatecsTransactionsInitializer.Command.RequestAuth -> action(
                RequestAuth(
                    command.transactionId,
                    command.config,
                    command.response,
                )
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> action(
                RequestValidation(
                    command.transactionId,
                    command.config,
                    command.response,
                )
            )
            is DatecsTransactionsInitializer.Command.Failed -> action(InitTransactionFailed(command.reason))
            
            is TransactionAuthorizerReaderCommand.Failed -> action(
                TransactionAuthorizerFailed(
                    command.id,
                    command.reason,
                    command.sendAbort,
                )
            )
            is TransactionAuthorizerReaderCommand.Batch -> action(
                TransactionAuthorizerBatch(
                    command.id,
                    command.commands,
                    command.transactionConfig,
                    command.approvedPayload,
                    command.declinedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.RunCommand ->
                action(TransactionAuthorizerRunCommand(command.id, command.command))
            is TransactionAuthorizerReaderCommand.BatchDone -> action(TransactionAuthorizerBatchDone(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> action(TransactionAuthorizerFastContactLessRequest(command.id))
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> action(
                TransactionAuthorizerFastContactlessApproveOnHold(
                    command.id,
                    command.approvedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> action(
                TransactionAuthorizerFastContactlessDeclinedOnHold(
                    command.transaction.id,
                    command.declinedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> action(
                TransactionAuthorizerFastContactlessAbort(
                    command.id,
                    command.failureReason,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader -> action(
                TransactionAuthorizerFcCompletedDetachedFromReader(
                    command.id,
                    command.approvedPayload,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> action(
                TransactionAuthorizerFastContactlessRestart(
                    command.transaction,
                    command.failureReason,
                )
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> action(TransactionAuthorizerFastContactlessFailed(command.id, command.reason))
            
            is TransactionValidatorStateReaderCommand.SetValidated -> action(SetTransactionValidated(command.id, command.payload))
            is TransactionValidatorStateReaderCommand.Failed -> action(
                SetValidationFailed(
                    command.id,
                    command.reason,
                )
            )
            is TransactionValidatorStateReaderCommand.Restart -> action(
                TransactionValidationRestart(
                    command.transaction,
                    command.failureReason,
                )
            )
            
            is RemoveCardCommand.GetCardStatus -> action(DatecsReaderV1.Action.GetCardStatus(command.transactionId))
            is RemoveCardCommand.ShowRemoveCardMessage -> action(DatecsReaderV1.Action.ShowRemoveCardMessage(command))
            is RemoveCardCommand.SetCardIsRemoved -> action(DatecsReaderV1.Action.RemoveCard(command.transactionId))
            
            is TransactionReaderCommands.RequireSignature -> action(
                TransactionRequireSignature(
                    command.id,
                    command.message,
                    command.merchantInfo,
                    command.payload,
                )
            )
            is TransactionReaderCommands.SignatureCollected -> action(
                TransactionSignatureCollected(
                    command.id,
                    command.signature,
                )
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> action(
                TransactionSignatureFailed(
                    command.transactionId,
                    command.reason,
                )
            )
            
            is TransactionApprovedMessageCommand.ShowApprovedMessage -> action(
                ShowApprovedMessage(command.transactionId, command.message)
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> action(
                SetApprovedMessageShown(
                    command.transactionId,
                )
            )
            
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> action(
                ShowPaymentCanceledMessage(
                    command.transactionId,
                    command.message,
                )
            )
            
            is ThankYouMessageCommand.ShowThankYouMessage -> action(
                ShowThankYouMessage(
                    command.transactionId,
                    command.message,
                )
            )
            
            is TransactionReaderCommands.Complete -> action(CompleteTransaction(command.id))
            is TransactionReaderCommands.Cancel -> action(CancelTransaction(command.id, command.reason))
            
            //Manager
            is ManagerReaderCommand.SetReadyState -> action(SetReady(command.message))
            is ManagerReaderCommand.SetWaitingAmount -> action(SetWaitingForAmount(command.message))
            is ManagerReaderCommand.StopTransaction -> action(StopTransaction)
            is ManagerReaderCommand.SetUpdating -> action(SetUpdating(command.message))
            
            //Update
            is DatecsSoftwareUpdater.Command.SetFailed -> action(UpdateSetFailed(command.error))
            is DatecsSoftwareUpdater.Command.SetBatch -> action(DatecsReaderV1.Action.UpdateSetBatch)
            is DatecsSoftwareUpdater.Command.SetInProgress -> action(
                UpdateSetInProgress(command.commands, command.context)
            )
            is DatecsSoftwareUpdater.Command.RunCommand -> action(UpdateRunCommand(command.command))
            is DatecsSoftwareUpdater.Command.SetRebooting -> action(UpdateSetRebooting(command.command))
            is DatecsSoftwareUpdater.Command.Restart -> action(UpdateRestart)
            is DatecsSoftwareUpdater.Command.Reconnect -> action(UpdateReconnect)
            is DatecsSoftwareUpdater.Command.RebootTimeout -> action(UpdateRebootTimeout)
            
            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> action(UpdateTransaction(command.transaction))
            
            is TransactionReaderCommands.RequestAccessibilityMode,
            is TransactionReaderCommands.ConfigureAccessibilityMode,
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration,
            -> {
                // The three accessibility-mode commands share one branch and throw instead of
                // returning false, so callers cannot treat them as a normal rejected command.
                // AssertionError is an Error, not an Exception, so a catch (e: Exception) around
                // command() will not stop it, and it propagates to the caller.
                throw AssertionError("Not supported by external readers")
            }
            
            else -> action(Request(command)).not()
        }
    }
}
