/*
 * Parses a response whose state must be ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED into its
 * list of reader commands.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class TransactionCommandAndFinishedPayloadParser : Response.Parser<TransactionCommandAndFinishedPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionCommandAndFinishedPayload {
        try {
            // When getArrayOrNull returns an array for EMV_COMMANDS, each element is read with
            // getString and parsed. Otherwise a single EMV_COMMAND becomes a one-item list. A
            // zero-length array gives an empty list and never falls back to EMV_COMMAND.
            val commands = json.getArrayOrNull("EMV_COMMANDS")?.run {(0 until length()).map { ParametrisedCommand.parse(getString(it)) }} ?: json.getStringOrNull("EMV_COMMAND")?.let { listOf(ParametrisedCommand.parse(it)) }

            // The state is checked after the commands are parsed, so a malformed command element
            // surfaces as a Syntax error even when the state is wrong. A null state also fails
            // this check.
            if (json.getStringOrNull("EMV_PROTOCOL_STATE") != "ISSUE_READER_COMMAND_AND_COMMUNICATION_FINISHED") {
                throw IOException("EMV_PROTOCOL_STATE field is not match expected value")
            }

            return TransactionCommandAndFinishedPayload(
                commands = commands ?: throw IOException("EMV_COMMAND field is missed or null")
            )

        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
