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
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * The Suppress annotation only turns off the TooManyFunctions static-analysis rule for this class.
 * It changes nothing at runtime.
 */
@Suppress("TooManyFunctions")
class DatecsReaderV2(private val logger: Log) : DatecsReader, MultiTransportReader {

    /**
     * Maps each incoming reader command onto the matching Action and runs it through action().
     * Commands without a matching Action are passed on as a Request, and the inverted result is returned.
     */
    override fun command(command: ReaderCommand): Boolean {

        // Logging happens before the mapping, so every command is logged, including unsupported
        // ones that then throw and unknown ones sent on as a Request. Only the simple class name
        // is written, never the command's fields, such as payloads, signatures or amounts. For an
        // anonymous or local class, simpleName can be empty, and the log line then ends with no
        // name.
        logger.d("Scheduling command ${command.javaClass.simpleName}")

        // Branches are tested top to bottom and the first match wins, so a command type that
        // matches more than one branch maps to the earlier Action. Most branches copy single
        // fields out of the command. ShowRemoveCardMessage instead hands over the whole command,
        // and FastContactlessDeclinedOnHold takes its id from command.transaction.id rather than
        // command.id. The accessibility-mode commands throw AssertionError, which is an Error and
        // not an Exception, so a caller catching only Exception will not stop it. The else branch
        // returns directly from command(), so an unmapped command never reaches the final call
        // below; it is wrapped in Action.Request, and because the result is inverted, true from
        // action() becomes false here. This branch has to stay last, or every command after it
        // would go through Request instead of its own Action.
        val action = when (command) {

            is DatecsReaderCommand.CheckSleep -> Action.CheckSleep
            is ManagerReaderCommand.Connect -> Action.Connect
            is ManagerReaderCommand.Disconnect -> Action.Disconnect
            is ReaderCommand.WakeUp -> Action.WakeUp

            is DatecsReaderCommand.SendWakeupChain -> Action.SendWakeupChain(command.data)
            is DatecsReaderCommand.SetupEncryption -> Action.SetEncryption(command.encryption)
            is DatecsReaderCommand.SetKeyIsNotValid -> Action.SetKeyIsInvalid

            is ReaderConfigurator.Command.Start -> Action.ConfigurationStart(command.message, command.context)
            is ReaderConfigurator.Command.Batch -> Action.ConfigurationBatch(command.commands, command.context)
            is ReaderConfigurator.Command.BatchResult -> Action.ConfigurationBatchResult(command.results, command.context)
            is ReaderConfigurator.Command.FinishCommunication -> Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport)
            is ReaderConfigurator.Command.SetDone -> Action.ConfigurationDone(command.configuration)
            is ReaderConfigurator.Command.SetFailed -> Action.ConfigurationFailed(command.error, command.message)
            is ReaderConfigurator.Command.SetNotConfigured -> Action.SetNotConfiguredState

            is DatecsUpdateDescriptorsFetcher.Command.Batch -> Action.UpdateDescriptorsBatch(command.context, command.commands)
            is DatecsUpdateDescriptorsFetcher.Command.Done -> Action.UpdateDescriptorsDone(command.status)
            is DatecsUpdateDescriptorsFetcher.Command.Failed -> Action.UpdateDescriptorsFailed(command.error, command.message)

            is TransactionReaderCommands.Start -> Action.StartTransaction(command.transaction)
            is TransactionReaderCommands.Approved -> Action.TransactionApproved(
                command.id,
                command.payload
            )

            is DatecsDescriptorsFetcherCommands.SetBatch -> Action.DescriptorFetcherBatch(command.commands)
            is DatecsDescriptorsFetcherCommands.SetHasDescriptors -> Action.SetHasDescriptors(command.descriptors)
            is DatecsDescriptorsFetcherCommands.Failed -> Action.DescriptorFetcherFailed(command.reason)

            is GratuityManager.Command.RequestGratuity -> Action.RequestGratuity(
                command.transaction,
                command.requestType,
                command.maxPercentage,
                command.allowCents,
                command.command
            )
            is GratuityManager.Command.SetGratuityValue -> Action.SetGratuityValue(command.transaction)
            is GratuityManager.Command.ShowErrorMessage -> Action.ShowGratuityErrorMessage(
                command.transactionId,
                command.message,
                command.error
            )
            is GratuityManager.Command.CancelGratuity -> Action.CancelGratuity(
                command.transactionId,
                command.reason
            )
            is GratuityManager.Command.Failed -> Action.FailGratuity(
                command.transactionId,
                command.reason
            )

            is InstallmentManager.Command.WaitForInstallment -> Action.WaitForInstallment(
                command.id,
                command.options,
                command.message
            )
            is InstallmentManager.Command.SelectInstallment -> Action.SelectInstallment(
                command.id,
                command.option
            )
            is InstallmentManager.Command.SetFinalAmount -> Action.SetFinalAmount(command.transaction)
            is InstallmentManager.Command.Failed -> Action.FailInstallment(
                command.transactionId,
                command.reason
            )

            is DatecsTransactionsInitializer.Command.RunCommand -> Action.InitTransaction(command.command, command.context)
            is DatecsTransactionsInitializer.Command.RequestAuth -> Action.RequestAuth(
                command.transactionId,
                command.config,
                command.response
            )
            is DatecsTransactionsInitializer.Command.RequestValidation -> Action.RequestValidation(
                command.transactionId,
                command.config,
                command.response
            )
            is DatecsTransactionsInitializer.Command.Failed -> Action.InitTransactionFailed(command.reason)

            is TransactionAuthorizerReaderCommand.Failed -> Action.TransactionAuthorizerFailed(
                command.id,
                command.reason,
                command.sendAbort
            )
            is TransactionAuthorizerReaderCommand.Batch -> Action.TransactionAuthorizerBatch(
                command.id,
                command.commands,
                command.transactionConfig,
                command.approvedPayload,
                command.declinedPayload
            )
            is TransactionAuthorizerReaderCommand.RunCommand -> Action.TransactionAuthorizerRunCommand(
                command.id,
                command.command
            )
            is TransactionAuthorizerReaderCommand.BatchDone -> Action.TransactionAuthorizerBatchDone(
                command.id
            )
            is TransactionAuthorizerReaderCommand.FastContactlessRequest -> Action.TransactionAuthorizerFastContactLessRequest(
                command.id
            )
            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold -> Action.TransactionAuthorizerFastContactlessApproveOnHold(
                command.id,
                command.approvedPayload
            )
            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold -> Action.TransactionAuthorizerFastContactlessDeclinedOnHold(
                command.transaction.id,
                command.declinedPayload
            )
            is TransactionAuthorizerReaderCommand.FastContactlessAbort -> Action.TransactionAuthorizerFastContactlessAbort(
                command.id,
                command.failureReason
            )
            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader ->
                Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload)

            is TransactionAuthorizerReaderCommand.FastContactlessRestart -> Action.TransactionAuthorizerFastContactlessRestart(
                command.transaction,
                command.failureReason
            )
            is TransactionAuthorizerReaderCommand.FastContactlessFailed -> Action.TransactionAuthorizerFastContactlessFailed(
                command.id,
                command.reason
            )

            is RemoveCardCommand.GetCardStatus -> Action.GetCardStatus(command.transactionId)
            is RemoveCardCommand.ShowRemoveCardMessage -> Action.ShowRemoveCardMessage(command)

            is TransactionValidatorStateReaderCommand.Failed -> Action.SetValidationFailed(
                command.id,
                command.reason
            )
            is TransactionValidatorStateReaderCommand.SetValidated -> Action.SetTransactionValidated(
                command.id,
                command.payload
            )
            is TransactionValidatorStateReaderCommand.Restart -> Action.TransactionValidationRestart(
                command.transaction,
                command.failureReason
            )

            is RemoveCardCommand.SetCardIsRemoved -> Action.RemoveCard(command.transactionId)
            is TransactionReaderCommands.RequireSignature -> Action.TransactionRequireSignature(
                command.id,
                command.message,
                command.merchantInfo,
                command.payload
            )
            is TransactionReaderCommands.SignatureCollected -> Action.TransactionSignatureCollected(
                command.id,
                command.signature
            )
            is TransactionSignatureCollectorReaderCommand.Failed -> Action.TransactionSignatureFailed(
                command.transactionId,
                command.reason
            )

            is TransactionApprovedMessageCommand.ShowApprovedMessage -> Action.ShowApprovedMessage(
                command.transactionId,
                command.message
            )
            is TransactionApprovedMessageCommand.SetApprovedMessageShown -> Action.SetApprovedMessageShown(
                command.transactionId
            )
            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage -> Action.ShowPaymentCanceledMessage(
                command.transactionId,
                command.message
            )
            is ThankYouMessageCommand.ShowThankYouMessage -> Action.ShowThankYouMessage(
                command.transactionId,
                command.message
            )

            is TransactionReaderCommands.Complete -> Action.CompleteTransaction(command.id)
            is TransactionReaderCommands.Cancel -> Action.CancelTransaction(command.id, command.reason)

            is ManagerReaderCommand.SetReadyState -> Action.SetReady(command.message)
            is ManagerReaderCommand.SetWaitingAmount -> Action.SetWaitingForAmount(command.message)
            is ManagerReaderCommand.StopTransaction -> Action.StopTransaction
            is ManagerReaderCommand.SetUpdating -> Action.SetUpdating(command.message)

            is DatecsSoftwareUpdater.Command.SetFailed -> Action.UpdateSetFailed(command.error)
            is DatecsSoftwareUpdater.Command.SetBatch -> Action.UpdateSetBatch
            is DatecsSoftwareUpdater.Command.SetInProgress -> Action.UpdateSetInProgress(
                command.commands,
                command.context
            )
            is DatecsSoftwareUpdater.Command.RunCommand -> Action.UpdateRunCommand(command.command)
            is DatecsSoftwareUpdater.Command.SetRebooting -> Action.UpdateSetRebooting(command.command)
            is DatecsSoftwareUpdater.Command.Restart -> Action.UpdateRestart
            is DatecsSoftwareUpdater.Command.Reconnect -> Action.UpdateReconnect
            is DatecsSoftwareUpdater.Command.RebootTimeout -> Action.UpdateRebootTimeout

            is TransactionPaymentMessagesManager.Command.ContinueTransaction -> Action.UpdateTransaction(
                command.transaction
            )

            is TransactionReaderCommands.RequestAccessibilityMode,
            is TransactionReaderCommands.ConfigureAccessibilityMode,
            is TransactionReaderCommands.CancelAccessibilityModeConfiguration -> throw AssertionError("Not supported by external readers")

            else -> return !action(Action.Request(command))
        }

        // This runs only for commands that matched an explicit branch, and it returns action()'s
        // result unchanged. The else path returns the opposite, so the same true from action()
        // means true here but false for a Request. Any caller that reads the Boolean has to allow
        // for this difference.
        return action(action)
    }

}
