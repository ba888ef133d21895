package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.commons.state.State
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
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.manager.ManagerReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsSoftwareUpdater
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcher

/**
 * Reader for the Datecs device. Every ReaderCommand sent to this reader goes through command(),
 * which translates the command into an internal Action and schedules that action, rather than
 * running it on the caller's thread of logic. Connection, configuration, software update,
 * descriptor fetching, gratuity, installments, authorization, fast contactless, signature, card
 * removal and on-reader messages all enter through that single entry point. This keeps the
 * ordering of work on the device in one place. The logger and the ReaderState holder are passed in
 * by the creator, and this class does not build them itself.
 */
class DatecsReaderV3(
    private val logger: Log,
    private val state: State<ReaderState>
) : DatecsReader, MultiTransportReader {
    // Maps each incoming reader command onto the matching internal action and schedules it.
    override fun command(command: ReaderCommand): Boolean {
        // Only the command's simple class name is logged, never its fields. Transaction data,
        // payloads and encryption settings carried by the command stay out of the log. The log
        // line is written before routing, so it also appears for the accessibility-mode commands
        // that then throw.
        logger.d("Scheduling command ${command.javaClass.simpleName}")
        return when (command) {
            is DatecsReaderCommand.CheckSleep ->
                action(Action.CheckSleep)

            is ManagerReaderCommand.Connect ->
                action(Action.Connect)

            is ManagerReaderCommand.Disconnect ->
                action(Action.Disconnect)

            is ReaderCommand.WakeUp ->
                action(Action.WakeUp)

            is DatecsReaderCommand.SendWakeupChain ->
                action(Action.SendWakeupChain(command.data))

            is DatecsReaderCommand.SetupEncryption ->
                action(Action.SetEncryption(command.encryption))

            is DatecsReaderCommand.SetKeyIsNotValid ->
                action(Action.SetKeyIsInvalid)

            is ReaderConfigurator.Command.Start ->
                action(Action.ConfigurationStart(command.message, command.context))

            is ReaderConfigurator.Command.Batch ->
                action(Action.ConfigurationBatch(command.commands, command.context))

            is ReaderConfigurator.Command.BatchResult ->
                action(Action.ConfigurationBatchResult(command.results, command.context))

            is ReaderConfigurator.Command.FinishCommunication ->
                action(Action.FinishConfigurationCommand(command.namedCommands, command.softwareUpdate, command.pinByPassSupport))

            is ReaderConfigurator.Command.SetDone ->
                action(Action.ConfigurationDone(command.configuration))

            is ReaderConfigurator.Command.SetFailed ->
                action(Action.ConfigurationFailed(command.error, command.message))

            is ReaderConfigurator.Command.SetNotConfigured ->
                action(Action.SetNotConfiguredState)

            is DatecsUpdateDescriptorsFetcher.Command.Batch ->
                action(Action.UpdateDescriptorsBatch(command.context, command.commands))

            is DatecsUpdateDescriptorsFetcher.Command.Done ->
                action(Action.UpdateDescriptorsDone(command.status))

            is DatecsUpdateDescriptorsFetcher.Command.Failed ->
                action(Action.UpdateDescriptorsFailed(command.error, command.message))

            is TransactionReaderCommands.Start ->
                action(Action.StartTransaction(command.transaction))

            is TransactionReaderCommands.Approved ->
                action(Action.TransactionApproved(command.id, command.payload))

            is DatecsDescriptorsFetcherCommands.SetBatch ->
                action(Action.DescriptorFetcherBatch(command.commands))

            is DatecsDescriptorsFetcherCommands.SetHasDescriptors ->
                action(Action.SetHasDescriptors(command.descriptors))

            is DatecsDescriptorsFetcherCommands.Failed ->
                action(Action.DescriptorFetcherFailed(command.reason))

            is GratuityManager.Command.RequestGratuity ->
                action(Action.RequestGratuity(command.transaction, command.requestType, command.maxPercentage, command.allowCents, command.command))

            is GratuityManager.Command.SetGratuityValue ->
                action(Action.SetGratuityValue(command.transaction))

            is GratuityManager.Command.ShowErrorMessage ->
                action(Action.ShowGratuityErrorMessage(command.transactionId, command.message, command.error, command.readerPrompt))

            is GratuityManager.Command.ShowAmountError ->
                action(Action.ShowTippingAmountError(command.transactionId, command.message, command.error, command.readerPrompt))

            is GratuityManager.Command.CloseTippingAmountError ->
                action(Action.CloseTippingAmountError(command.transactionId))

            is GratuityManager.Command.CancelGratuity ->
                action(Action.CancelGratuity(command.transactionId, command.reason))

            is GratuityManager.Command.Failed ->
                action(Action.FailGratuity(command.transactionId, command.reason))

            is InstallmentManager.Command.WaitForInstallment ->
                action(Action.WaitForInstallment(command.id, command.options, command.message, command.readerPrompt))

            is InstallmentManager.Command.SelectInstallment ->
                action(Action.SelectInstallment(command.id, command.option))

            is InstallmentManager.Command.SetFinalAmount ->
                action(Action.SetFinalAmount(command.transaction))

            is InstallmentManager.Command.Failed ->
                action(Action.FailInstallment(command.transactionId, command.reason))

            is DatecsTransactionsInitializer.Command.RunCommand ->
                action(Action.InitTransaction(command.command, command.context))

            is DatecsTransactionsInitializer.Command.RequestAuth ->
                action(Action.RequestAuth(command.transactionId, command.config, command.response))

            is DatecsTransactionsInitializer.Command.RequestValidation ->
                action(Action.RequestValidation(command.transactionId, command.config, command.response))

            is DatecsTransactionsInitializer.Command.Failed ->
                action(Action.InitTransactionFailed(command.reason))

            is TransactionAuthorizerReaderCommand.Failed ->
                action(Action.TransactionAuthorizerFailed(command.id, command.reason, command.sendAbort))

            is TransactionAuthorizerReaderCommand.Batch ->
                action(Action.TransactionAuthorizerBatch(command.id, command.commands, command.transactionConfig, command.approvedPayload, command.declinedPayload))

            is TransactionAuthorizerReaderCommand.RunCommand ->
                action(Action.TransactionAuthorizerRunCommand(command.id, command.command))

            is TransactionAuthorizerReaderCommand.BatchDone ->
                action(Action.TransactionAuthorizerBatchDone(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessRequest ->
                action(Action.TransactionAuthorizerFastContactLessRequest(command.id))

            is TransactionAuthorizerReaderCommand.FastContactlessApproveOnHold ->
                action(Action.TransactionAuthorizerFastContactlessApproveOnHold(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessDeclinedOnHold ->
                action(Action.TransactionAuthorizerFastContactlessDeclinedOnHold(command.transaction.id, command.declinedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessAbort ->
                action(Action.TransactionAuthorizerFastContactlessAbort(command.id, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessCompletedDetachedFromReader ->
                action(Action.TransactionAuthorizerFcCompletedDetachedFromReader(command.id, command.approvedPayload))

            is TransactionAuthorizerReaderCommand.FastContactlessRestart ->
                action(Action.TransactionAuthorizerFastContactlessRestart(command.transaction, command.failureReason))

            is TransactionAuthorizerReaderCommand.FastContactlessFailed ->
                action(Action.TransactionAuthorizerFastContactlessFailed(command.id, command.reason))

            is RemoveCardCommand.GetCardStatus ->
                action(Action.GetCardStatus(command.transactionId))

            is RemoveCardCommand.ShowRemoveCardMessage ->
                action(Action.ShowRemoveCardMessage(command))

            is TransactionValidatorStateReaderCommand.Failed ->
                action(Action.SetValidationFailed(command.id, command.reason))

            is TransactionValidatorStateReaderCommand.SetValidated ->
                action(Action.SetTransactionValidated(command.id, command.payload))

            is TransactionValidatorStateReaderCommand.Restart ->
                action(Action.TransactionValidationRestart(command.transaction, command.failureReason))

            is RemoveCardCommand.SetCardIsRemoved ->
                action(Action.RemoveCard(command.transactionId))

            is TransactionReaderCommands.RequireSignature ->
                action(Action.TransactionRequireSignature(command.id, command.message, command.merchantInfo, command.payload, command.readerPrompt))

            is TransactionReaderCommands.SignatureCollected ->
                action(Action.TransactionSignatureCollected(command.id, command.signature))

            is TransactionSignatureCollectorReaderCommand.Failed ->
                action(Action.TransactionSignatureFailed(command.transactionId, command.reason))

            is TransactionApprovedMessageCommand.ShowApprovedMessage ->
                action(Action.ShowApprovedMessage(command.transactionId, command.message, command.readerPrompt))

            is TransactionApprovedMessageCommand.SetApprovedMessageShown ->
                action(Action.SetApprovedMessageShown(command.transactionId))

            is PaymentCanceledMessageCommand.ShowPaymentCanceledMessage ->
                action(Action.ShowPaymentCanceledMessage(command.transactionId, command.message, command.readerPrompt))

            is ThankYouMessageCommand.ShowThankYouMessage ->
                action(Action.ShowThankYouMessage(command.transactionId, command.message, command.readerPrompt))

            is TransactionReaderCommands.Complete ->
                action(Action.CompleteTransaction(command.id))

            is TransactionReaderCommands.Cancel ->
                action(Action.CancelTransaction(command.id, command.reason))

            is ManagerReaderCommand.SetReadyState ->
                action(Action.SetReady(command.showIdle, command.message, command.readerPrompt))

            is ManagerReaderCommand.SetWaitingAmount ->
                action(Action.SetWaitingForAmount(command.message, command.readerPrompt))

            is ManagerReaderCommand.StopTransaction ->
                action(Action.StopTransaction)

            is ManagerReaderCommand.SetUpdating ->
                action(Action.SetUpdating(command.message, command.readerPrompt))

            is DatecsSoftwareUpdater.Command.SetFailed ->
                action(Action.UpdateSetFailed(command.error))

            is DatecsSoftwareUpdater.Command.SetBatch ->
                action(Action.UpdateSetBatch)

            is DatecsSoftwareUpdater.Command.SetInProgress ->
                action(Action.UpdateSetInProgress(command.commands, command.context))

            is DatecsSoftwareUpdater.Command.RunCommand ->
                action(Action.UpdateRunCommand(command.command))

            is DatecsSoftwareUpdater.Command.SetRebooting ->
                action(Action.UpdateSetRebooting(command.command))

            is DatecsSoftwareUpdater.Command.Restart ->
                action(Action.UpdateRestart)

            is DatecsSoftwareUpdater.Command.Reconnect ->
                action(Action.UpdateReconnect)

            is DatecsSoftwareUpdater.Command.RebootTimeout ->
                action(Action.UpdateRebootTimeout)

            is TransactionPaymentMessagesManager.Command.ContinueTransaction ->
                action(Action.UpdateTransaction(command.transaction))

            is TransactionReaderCommands.RequestAccessibilityMode ->
                throw AssertionError("Not supported by external readers")

            is TransactionReaderCommands.ConfigureAccessibilityMode ->
                throw AssertionError("Not supported by external readers")

            is TransactionReaderCommands.CancelAccessibilityModeConfiguration ->
                throw AssertionError("Not supported by external readers")

            else ->
                !action(Action.Request(command))
        }
    }

}
