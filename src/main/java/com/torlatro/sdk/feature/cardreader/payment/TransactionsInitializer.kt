/*
 * A reader state manager whose states are preparation steps of a transaction: initializing,
 * initialized, choosing an external card payment app from a list, or failed. Its one command picks
 * an app by integer id for a transaction.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.UUID

internal interface TransactionsInitializer : ReaderStateManager {
    interface State : TransactionReaderStates.Preparing {
        interface Initializing : State
        interface Initialized : State
        interface SelectExtApp : State {
            val apps: List<CardPaymentApp>
        }

        interface InitializationFailed : State
    }

    sealed class Command : ReaderCommand {
        class SelectExtApp(val transactionId: UUID, val appId: Int) : Command()
    }
}
