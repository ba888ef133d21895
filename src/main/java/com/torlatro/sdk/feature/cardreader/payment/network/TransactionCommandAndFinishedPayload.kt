/*
 * Holds the reader commands parsed from a communication-finished response.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class TransactionCommandAndFinishedPayload(
    val commands: List<ParametrisedCommand>
)
