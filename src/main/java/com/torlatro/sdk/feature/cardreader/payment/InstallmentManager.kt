package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderPrompt
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

/**
 * Manager responsible for handling installments (where supported).
 */
interface InstallmentManager : ReaderStateManager {

    /**
     * Available states for installments
     *
     * Sequence: [WaitingForInstallment] -> [InstallmentSelected]
     */
    interface State : TransactionReaderStates.SelectingInstallment {

        /**
         * Waiting for installment select
         */
        interface WaitingForInstallment : State

        /**
         * Installment was selected
         */
        interface InstallmentSelected : TransactionReaderStates {
            /**
             * Selected Installment option
             */
            val option: InstallmentOption
        }
    }

    /**
     * Available commands for installment manager
     *
     * Sequence: [WaitForInstallment] -> [SetFinalAmount] or [Failed]
     */
    sealed class Command : ReaderCommand {

        /**
         * Wait for installment select
         */
        class WaitForInstallment(
            val id: UUID,
            val options: List<InstallmentOption>,
            val message: String,
            val readerPrompt: ReaderPrompt
        ) : Command()

        /**
         * Select installment
         */
        class SelectInstallment(val id: UUID, val option: InstallmentOption) : Command()

        /**
         * Set final amount
         */
        class SetFinalAmount(val transaction: TransactionInfo) : Command()

        /**
         * Transaction failed
         */
        class Failed(
            val transactionId: UUID,
            val reason: TransactionFailureReason
        ) : Command()
    }
}

/**
 * Five minutes, the same span the installment observer waits before failing a transaction with no
 * option chosen.
 */
internal const val INSTALLMENT_TIMEOUT_INTERVAL_MINUTES = 5L
