package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.GratuityValueError
import com.torlatro.sdk.feature.cardreader.payment.InstallmentOption
import com.torlatro.sdk.feature.cardreader.payment.TransactionApprovedPayload
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.configuration.ReaderConfigurator
import com.torlatro.sdk.feature.cardreader.readers.core.MultiTransportReader
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.update.ReaderUpdateStatus
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import java.util.UUID

class DatecsReaderV3 : DatecsReader, MultiTransportReader {

	// Messages passed between the reader's components.
	sealed class Action {

		/**
		 * Each toString override returns the action name plus, where the action has one, its id,
		 * so payloads, commands and byte contents stay out of the string.
		 */
		class UpdateDescriptorsDone(val status: ReaderUpdateStatus) : Action() {
			override fun toString() = "UpdateDescriptorsDone"
		}

		class UpdateDescriptorsFailed(val error: ReaderConfigurator.Error, val message: String) : Action() {
			override fun toString() = "UpdateDescriptorsFailed" }

		/**
		 * SetReady and SetWaitingForAmount keep the default toString, giving the class name and a
		 * hash code rather than their message.
		 */
		class SetReady(val showIdle: Boolean, val message: String, val readerPrompt: ReaderPrompt) : Action()

		class SetWaitingForAmount(val message: String, val readerPrompt: ReaderPrompt) : Action()

		/**
		 * This string embeds TransactionInfo's own toString, so whatever that prints appears here
		 * too; the same holds for SetGratuityValue and SetFinalAmount.
		 */
		class StartTransaction(val transaction: TransactionInfo) : Action() {
			override fun toString() = "StartTransaction[$transaction]"
		}

		class TransactionApproved(val id: UUID, val payload: TransactionApprovedPayload) : Action() {
			override fun toString() = "TransactionApproved[$id]"
		}

		class DescriptorFetcherBatch(val commands: List<ParametrisedCommand>) : Action() {
			override fun toString() = "DescriptorFetcherBatch"
		}

		/**
		 * A ByteArray's default toString shows only its identity, not its bytes, so this override
		 * prints the name alone.
		 */
		class SetHasDescriptors(val descriptors: List<ByteArray>) : Action() {
			override fun toString() = "SetHasDescriptors"
		}

		class DescriptorFetcherFailed(val reason: TransactionFailureReason) : Action() {
			override fun toString() = "DescriptorFetcherFailed"
		}

		/**
		 * maxPercentage and allowCents are passed through as given; no range is checked here.
		 */
		class RequestGratuity(
			val transaction: TransactionInfo,
			val requestType: GratuityRequestType,
			val maxPercentage: Int,
			val allowCents: Boolean,
			val command: ParametrisedCommand.Builder,
		) : Action() {
			override fun toString() = "RequestGratuity[$transaction]"
		}

		/**
		 * readerPrompt is nullable here and in ShowTippingAmountError, unlike SetReady,
		 * SetWaitingForAmount and WaitForInstallment, where a prompt is always required.
		 */
		class ShowGratuityErrorMessage(val id: UUID, val message: String, val error: GratuityValueError, val readerPrompt: ReaderPrompt?) : Action() {
			override fun toString() = "ShowGratuityErrorMessage[$id]"
		}

		class ShowTippingAmountError(val id: UUID, val message: String, val error: GratuityValueError, val readerPrompt: ReaderPrompt?) : Action() {
			override fun toString() = "ShowTippingAmountError[$id]"
		}

		class CloseTippingAmountError(val id: UUID) : Action() {
			override fun toString() = "CloseTippingAmountError[$id]"
		}

		class CancelGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "CancelGratuity[$id]"
		}

		class FailGratuity(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "FailGratuity[$id]"
		}

		class SetGratuityValue(val transaction: TransactionInfo) : Action() {
			override fun toString() = "SetGratuityValue[$transaction]"
		}

		class SetFinalAmount(val transaction: TransactionInfo): Action() {
			override fun toString() = "SetFinalAmount[$transaction]"
		}

		class SelectInstallment(val id: UUID, val option: InstallmentOption) : Action() {
			override fun toString() = "SelectInstallment[$id]"
		}

		class WaitForInstallment(val id: UUID, val options: List<InstallmentOption>, val message: String, val readerPrompt: ReaderPrompt) : Action() {
			override fun toString() = "WaitForInstallment[$id]"
		}

		class FailInstallment(val id: UUID, val reason: TransactionFailureReason) : Action() {
			override fun toString() = "FailInstallment[$id]"
		}

		class InitTransaction(val command: ParametrisedCommand.Builder, val context: String) : Action() {
			override fun toString() = "InitTransaction"
		}

		class InitTransactionFailed(val reason: TransactionFailureReason) : Action() {
			override fun toString() = "InitTransactionFailed"
		}

		/**
		 * RequestAuth and RequestValidation carry identical fields, so only the action type tells
		 * a receiver which step is meant.
		 */
		class RequestAuth(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
			override fun toString() = "RequestAuth[$id]"
		}

		class RequestValidation(val id: UUID, val config: TransactionConfig, val response: List<ByteArray>) : Action() {
			override fun toString() = "RequestValidation[$id]"
		}

		class UpdateTransaction(val transaction: TransactionInfo) : Action() {
			override fun toString() = "UpdateTransaction"
		}

		/**
		 * Both payloads default to null, so a batch can be built with an approved payload, a
		 * declined one, or neither.
		 */
		class TransactionAuthorizerBatch(val id: UUID, val commands: List<ParametrisedCommand>, val transactionConfig: TransactionConfig, val approvedPayload: TransactionApprovedPayload? = null, val declinedPayload: TransactionDeclinedPayload? = null) : Action() {
			override fun toString() = "TransactionAuthorizerBatch[$id]"
		}

		class TransactionAuthorizerBatchDone(val id: UUID) : Action() {
			override fun toString() = "TransactionAuthorizerBatchDone[$id]"
		}

		class TransactionAuthorizerRunCommand(val id: UUID, val command: ParametrisedCommand.Builder) : Action() {
			override fun toString() = "TransactionAuthorizerRunCommand[$id]"
		}

		/**
		 * sendAbort is false unless a caller sets it explicitly.
		 */
		class TransactionAuthorizerFailed(val id: UUID, val reason: TransactionFailureReason, val sendAbort: Boolean = false) : Action() {
			override fun toString() = "TransactionAuthorizerFailed[$id]"
		}

		class TransactionAuthorizerFastContactLessRequest(val id: UUID) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactLessRequest[$id]"
		}

		class TransactionAuthorizerFastContactlessApproveOnHold(val id: UUID, val approvedPayload: TransactionApprovedPayload) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactlessApproveOnHold[$id]"
		}

		class TransactionAuthorizerFastContactlessDeclinedOnHold(val id: UUID, val declinedPayload: TransactionDeclinedPayload) : Action() {
			override fun toString() = "TransactionAuthorizerFastContactlessDeclinedOnHold[$id]"
		}
	}
}
