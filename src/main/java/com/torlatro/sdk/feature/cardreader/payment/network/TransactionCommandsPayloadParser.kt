/*
 * Parses a commands response into a state, a list of reader commands and a conversation context,
 * and requires all three.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class TransactionCommandsPayloadParser : Response.Parser<TransactionCommandsPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionCommandsPayload {
        try {
            // The array takes priority and a single command is the fallback. A null result here is
            // reported only after the state and context checks pass.
            val commands = json.getArrayOrNull("EMV_COMMANDS")?.run {(0 until length()).map { ParametrisedCommand.parse(getString(it)) }} ?: json.getStringOrNull("EMV_COMMAND")?.let { listOf(ParametrisedCommand.parse(it)) }
            val state = json.getStringOrNull("EMV_PROTOCOL_STATE") ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            // With several fields missing, the state error comes first, then the context error,
            // then the commands error.
            val context = json.getStringOrNull("CONVERSATION_CONTEXT") ?: throw IOException("CONVERSATION_CONTEXT field is missed or null")
            return TransactionCommandsPayload(
                state = state,
                commands = commands ?: throw IOException("EMV_COMMAND field is missed or null"),
                context = context
            )
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }

}
