/*
 * Defines the contract for requesting a gratuity on a card reader as a ReaderStateManager. Nested
 * State interfaces describe where the reader stands in the tip flow, and Command subclasses are
 * the requests sent to the reader to move it along. Most states extend
 * TransactionReaderStates.RequestingGratuity, but HasGratuityValue extends TransactionReaderStates
 * directly, so an `is State` check never matches it. InstallmentManagerImpl watches
 * HasGratuityValue to start installment selection. The file-level constants set the gratuity
 * request and error message timeouts.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.feature.tipping.core.v3.TippingCompletedEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEvent
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagError
import com.torlatro.sdk.feature.tipping.core.v3.TippingEventTagStyle
import java.util.UUID

/**
 * Request gratuity if required
 */
interface GratuityManager : ReaderStateManager {

    /**
     * Gratuity statuses
     */
    enum class GratuityStatus {
        /**
         * Gratuity value set
         */
        Ok,

        /**
         * Gratuity timed out
         */
        Timeout,

        /**
         * Gratuity canceled
         */
        Canceled,

        /**
         * Gratuity general error
         */
        GeneralError
    }

    /**
     * [GratuityManager] state
     */
    interface State : TransactionReaderStates.RequestingGratuity {

        /**
         * Start gratuity request for transaction
         */
        interface HasGratuityValue : TransactionReaderStates {
            /**
             * Nullable here but non-null in GratuityProvided; InstallmentManagerImpl reads only
             * the transaction from this state, never this event.
             */
            val tippingCompletedEvent: TippingCompletedEvent?
        }

        /**
         * Wait for gratuity value
         */
        interface WaitingForGratuity : State {
            /**
             * The tipping event the reader is waiting on, always present while in this state.
             */
            val tippingEvent: TippingEvent
        }

        /**
         * Show amount error
         */
        interface TippingAmountErrorReceived : State {
            /**
             * Both are tipping.v3 tags; GratuityValueError.v3ErrorType supplies a
             * TippingEventTagError, TooLow or TooHigh by default.
             */
            val style: TippingEventTagStyle
            val error: TippingEventTagError
        }

        /**
         * Gratuity type is not supported by Reader
         */
        interface GratuityTypeNotSupported : TransactionReaderStates.RequestingGratuity.GratuityNotSupported

        /**
         * Display message
         */
        interface ShowingError : TransactionReaderStates.RequestingGratuity.GratuityValueInvalid

        /**
         * Gratuity set for transaction
         */
        interface GratuityProvided : State {
            val tippingCompletedEvent: TippingCompletedEvent
            val gratuity: Long
            /**
             * GratuityStatus also covers Timeout, Canceled and GeneralError, so reaching this
             * state does not by itself mean a tip was set; check status before using gratuity.
             */
            val status: GratuityStatus
        }

        /**
         * Cancel gratuity request
         */
        interface CancelGratuityRequested : TransactionReaderStates.RequestingGratuity
    }

    /**
     * Available commands for [GratuityManager]
     */
    sealed class Command : ReaderCommand {

        /**
         * Request Gratuity [Command]
         */
        class RequestGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean,
            val command: ParametrisedCommand.Builder
        ) : Command() {

            /**
             * Only the request type is printed; the transaction, percentage, cents flag and
             * builder stay out of the text.
             */
            override fun toString() = "GratuityManager.RequestGratuity($requestType)"
        }

        /**
         * Request in-app Gratuity [Command]
         */
        class RequestInAppGratuity(
            val transaction: TransactionInfo,
            val requestType: GratuityRequestType,
            val maxPercentage: Int,
            val allowCents: Boolean
        ) : Command() {

            /**
             * Has the same fields as RequestGratuity minus the ParametrisedCommand.Builder, and
             * the log text names only the request type.
             */
            override fun toString() = "GratuityManager.RequestInAppGratuity($requestType)"
        }

        /**
         * Set Gratuity value command
         */
        class SetGratuityValue(val transaction: TransactionInfo) : Command() {

            /**
             * Fixed text; the transaction is not printed.
             */
            override fun toString() = "GratuityManager.SetGratuityValue"
        }

        /**
         * Show error message
         */
        class ShowErrorMessage(
            val transactionId: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt
        ) : Command() {

            /**
             * The shown GratuityValueError subclasses do not override toString, so the error
             * prints as its class name and hash.
             */
            override fun toString() = "GratuityManager.ShowErrorMessage($error)"
        }

        /**
         * Cancel gratuity request
         */
        class CancelGratuity(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Command() {

            /**
             * The reason and transaction id are left out of the text.
             */
            override fun toString() = "GratuityManager.CancelGratuity"
        }

        /**
         * Transaction failed
         */
        class Failed(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Command() {

            override fun toString() = "GratuityManager.Failed"
        }

        /**
         * Show amount error
         */
        class ShowAmountError(
            val transactionId: UUID,
            val message: String,
            val error: GratuityValueError,
            val readerPrompt: ReaderPrompt
        ) : Command() {

            /**
             * Carries the same fields as ShowErrorMessage; only the type and the log text tell
             * them apart.
             */
            override fun toString() = "GratuityManager.ShowAmountError($error)"
        }

        /**
         * Close Tipping Amount Error
         */
        class CloseTippingAmountError(
            val transactionId: UUID
        ) : Command() {

            override fun toString() = "GratuityManager.CloseTippingAmountError"
        }
    }
}

private const val GRATUITY_TASK_PREFIX = "GRATUITY_MANAGER_"
/**
 * 180 seconds, that is three minutes; an Int, whereas ERROR_MESSAGE_TIMEOUT_SEC is a Long.
 */
internal const val GRATUITY_REQUEST_TIMEOUT_SEC = 180

internal const val ERROR_MESSAGE_TIMEOUT_SEC = 3L
