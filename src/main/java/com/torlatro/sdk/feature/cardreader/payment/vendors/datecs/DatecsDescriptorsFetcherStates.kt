package com.torlatro.sdk.feature.cardreader.payment.vendors.datecs

import com.torlatro.sdk.feature.cardreader.payment.TransactionFailureReason
import com.torlatro.sdk.feature.cardreader.payment.TransactionReaderStates
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

/**
 * Reader states while the card descriptors of a transaction are read: [Batch] runs [commands]
 * one by one and gathers each answer in [results]; [Canceled] is a fetch cancelled midway.
 */
interface DatecsDescriptorsFetcherStates : TransactionReaderStates {

    interface Batch : DatecsDescriptorsFetcherStates {
        val commands: List<ParametrisedCommand>
        val results: List<ByteArray>
    }

    interface Canceled : DatecsDescriptorsFetcherStates {
        val reason: TransactionFailureReason
    }
}
