/*
 * Watches each registered reader's state and drives descriptor reading through commands sent back
 * to that reader. On HasFinalAmount it looks up the DESCRIPTORS named command and sends SetBatch,
 * or Failed when that entry is missing or empty. On each Batch state it sends RunCommand for the
 * first command without an answer, and SetHasDescriptors once every command has one. The reader
 * turns these commands into new states, so each step here waits for the next state the reader
 * publishes.
 */
package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.feature.cardreader.payment.DescriptorsFetcher
import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.Translations

/**
 * The reader's named command whose commands read the card descriptors.
 */
private const val DESCRIPTORS_COMMAND = "DESCRIPTORS"

/**
 * Reads the card descriptors once a transaction has its final amount: sends the batch from the
 * reader configuration, runs its commands in order and hands the answers back to the reader.
 */
internal class DatecsDescriptorsFetcher(
    private val translations: Translations,
    private val eventsLoop: EventsLoop,
) : DescriptorsFetcher {

    /**
     * Keyed by device address. It is read and changed only inside synchronized(this).
     */
    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun register(deviceAddress: String, model: ReaderModel, reader: Reader) {
        // The duplicate check and the insert happen under one lock, so two register calls for the
        // same address cannot both pass. The observer is added to the reader's state after the
        // lock is released.
        val observer = synchronized(this) {
            if (observers.containsKey(deviceAddress)) {
                throw AssertionError("Reader with tag '$deviceAddress' already registered")
            }
            ReaderStateObserver(reader).also { observers[deviceAddress] = it }
        }
        // State callbacks for this observer are dispatched through eventsLoop.
        reader.state.addObserver(observer, eventsLoop)
    }

    override fun forget(deviceAddress: String) {
        // An address that was never registered, or was already forgotten, is ignored.
        val observer = synchronized(this) { observers.remove(deviceAddress) } ?: return
        observer.reader.state.removeObserver(observer)
    }

    private inner class ReaderStateObserver(val reader: Reader) : StateObserver<ReaderState> {
        /**
         * States other than the two handled ones are ignored, so the observer acts only at the
         * start of a fetch and after each answer.
         */
        override fun onNext(state: ReaderState) {
            when (state) {
                is DatecsDescriptorsFetcherStates.Batch -> onBatch(state)
                is TransactionReaderStates.HasFinalAmount -> onHasFinalAmount(state)
                else -> Unit
            }
        }

        private fun onHasFinalAmount(state: TransactionReaderStates.HasFinalAmount) {
            // This is null when the configuration has no DESCRIPTORS entry.
            val commands = state.configuration.namedCommands[DESCRIPTORS_COMMAND]?.commands
            // A missing entry and an empty command list both fail the transaction with
            // CantFetchDescriptors.
            if (commands.isNullOrEmpty()) {
                reader.command(
                    DatecsDescriptorsFetcherCommands.Failed(
                        state.transaction.id,
                        TransactionFailureReason.CantFetchDescriptors(translations)
                    )
                )
            } else {
                reader.command(DatecsDescriptorsFetcherCommands.SetBatch(state.transaction.id, commands))
            }
        }

        private fun onBatch(state: DatecsDescriptorsFetcherStates.Batch) {
            // The number of answers so far is the index of the next command to run. For example,
            // with 3 commands and 1 result, commands[1] runs next; with 3 results, the batch is
            // done.
            val next = state.results.size
            if (next < state.commands.size) {
                reader.command(
                    DatecsDescriptorsFetcherCommands.RunCommand(state.transaction.id, state.commands[next].builder())
                )
            } else {
                // Hands over the collected answers in the order they sit in results.
                reader.command(DatecsDescriptorsFetcherCommands.SetHasDescriptors(state.transaction.id, state.results))
            }
        }
    }
}
