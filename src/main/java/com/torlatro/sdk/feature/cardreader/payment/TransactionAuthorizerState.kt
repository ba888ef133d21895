/*
 * Declares the authorizing sub-states of a transaction as interfaces only, each extending
 * TransactionReaderStates.Authorizing so that it fits the wider reader state model. Several mirror
 * a command of the same name in TransactionAuthorizerReaderCommand. The fast-contactless approve
 * and decline states, both on hold and final, each record whether they are detached from the
 * reader.
 */
package com.torlatro.sdk.feature.cardreader.payment

import com.torlatro.sdk.feature.cardreader.payment.network.TransactionDeclinedPayload
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

sealed interface TransactionAuthorizerState : TransactionReaderStates.Authorizing {

    interface Required : TransactionAuthorizerState {
        val response: List<ByteArray>
    }

    /**
     * Both payloads are nullable, so a batch state may hold neither of them.
     */
    interface Batch : TransactionAuthorizerState {
        val commands: List<ParametrisedCommand>
        /**
         * Raw byte responses, kept apart from the commands list.
         */
        val results: List<ByteArray>
        val approvedPayload: TransactionApprovedPayload?
        val declinedPayload: TransactionDeclinedPayload?
    }

    interface BatchDone : TransactionAuthorizerState

    interface FastContactlessRequestSent : TransactionAuthorizerState

    interface FastContactlessApproveOnHold : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessApproved : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessCommandFailed : TransactionAuthorizerState

    /**
     * Still holds the approved payload, even though showing the approval message failed.
     */
    interface FastContactlessDisplayApprovedMessageFailed : TransactionAuthorizerState {
        val approvedPayload: TransactionApprovedPayload
    }

    interface FastContactlessDeclinedOnHold : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }

    interface FastContactlessDeclined : TransactionAuthorizerState {
        val declinedPayload: TransactionDeclinedPayload
        val isDetachedFromReader: Boolean
    }
}
