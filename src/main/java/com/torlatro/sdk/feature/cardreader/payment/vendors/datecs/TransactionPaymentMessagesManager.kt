package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.CardEntryStatus
import com.torlatro.sdk.feature.cardreader.payment.TransactionInfo
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager

/**
 * Turns a message the reader gives during a payment (insert the card, use another card, confirm
 * on the phone) into the card entry status of the transaction, so the screens can show it, and
 * lets the reader go on with the updated transaction.
 */
internal class TransactionPaymentMessagesManager(private val eventsLoop: EventsLoop) : ReaderStateManager {

    enum class MessageType(val status: CardEntryStatus) {
        InsertCard(CardEntryStatus.PresentChip),
        UseAnotherCard(CardEntryStatus.TryAnotherCard),
        OnDeviceCVMRequired(CardEntryStatus.OnDeviceCVMRequired)
    }

    /**
     * A reader state that carries a message of the reader.
     */
    interface State : TransactionReaderStates {
        val message: MessageType
    }

    sealed class Command : ReaderCommand {
        class ContinueTransaction(val transaction: TransactionInfo) : Command()
    }

    private val observers = mutableMapOf<String, Pair<Reader, StateObserver<ReaderState>>>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        val observer = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                if (state is State) {
                    reader.command(Command.ContinueTransaction(state.transaction.mutate(state.message.status)))
                }
            }
        }
        synchronized(this) {
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            observers[deviceAddress] = reader to observer
        }
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        val (reader, observer) = synchronized(this) { observers.remove(deviceAddress) } ?: return
        reader.state.removeObserver(observer)
    }
}
