/*
 * Carries the protocol state, the parsed reader commands and the conversation context from a
 * commands response.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand

class TransactionCommandsPayload(
    val state: String,
    val commands: List<ParametrisedCommand>,
    val context: String
)
