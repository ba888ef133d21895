/*
 * Declares the Datecs transaction initializer: the reader states it reacts to and the commands it
 * sends back. The reader reports a confirmed or canceled transaction with its method, context,
 * descriptors and raw response. The implementation answers with RequestAuth or RequestValidation
 * built from those, RunCommand to start a transaction, or Failed. invoke lets callers create it
 * like a constructor while returning the implementation behind this interface.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentMethod
import com.torlatro.sdk.feature.cardreader.payment.TransactionConfig
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionsInitializer
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Translations
import java.util.Calendar
import java.util.UUID

internal interface DatecsTransactionsInitializer : TransactionsInitializer {
    interface State : TransactionsInitializer.State {
        /**
         * Answered by the implementation with RequestValidation, which carries response unchanged.
         */
        interface TransactionCanceled : DatecsTransactionsInitializer.State {
            val method: PaymentMethod
            val context: String
            val descriptors: List<ByteArray>
            val response: List<ByteArray>
        }

        /**
         * Answered with RequestAuth over a newly created network client with its own session id.
         */
        interface TransactionConfirmed : DatecsTransactionsInitializer.State {
            val method: PaymentMethod
            val context: String
            val descriptors: List<ByteArray>
            val response: List<ByteArray>
        }
    }

    sealed class Command : ReaderCommand {
        /**
         * The builder arrives with date, time, timeout, amounts and type already filled in,
         * together with the context of the chosen named command.
         */
        class RunCommand(val command: ParametrisedCommand.Builder, val context: String) : Command()
        class RequestAuth(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        class RequestValidation(
            val transactionId: UUID,
            val config: TransactionConfig,
            val response: List<ByteArray>,
        ) : Command()

        /**
         * Sent in place of RunCommand, RequestAuth or RequestValidation when the implementation
         * cannot proceed.
         */
        class Failed(val reason: TransactionFailureReason) : Command()
    }

    companion object {
        internal operator fun invoke(
            networkModule: NetworkModule,
            calendarFactory: () -> Calendar,
            translations: Translations,
            eventsLoop: EventsLoop,
            profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
        ): DatecsTransactionsInitializer {
            return DatecsTransactionsInitializerImpl(
                networkModule = networkModule,
                calendarFactory = calendarFactory,
                translations = translations,
                eventsLoop = eventsLoop,
                profile = profile,
            )
        }
    }
}
