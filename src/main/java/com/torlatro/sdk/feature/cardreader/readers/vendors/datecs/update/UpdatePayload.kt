package com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.update

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * The payload of a reader software update reply: the protocol [state], the [context] to send back
 * and the reader [commands]; [finalizeCommand] ends an update once its commands ran.
 */
internal class UpdatePayload(
    val state: String,
    val context: String?,
    val commands: List<ParametrisedCommand>,
    val finalizeCommand: ParametrisedCommand?,
)

internal class UpdatePayloadParser : Response.Parser<UpdatePayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): UpdatePayload = try {
        UpdatePayload(
            state = json.optString("EMV_PROTOCOL_STATE", null) ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null"),
            context = json.optString("CONVERSATION_CONTEXT", null),
            commands = json.optJSONArray("EMV_COMMANDS")?.let { array -> (0 until array.length()).map { ParametrisedCommand.parse(array.getString(it)) } } ?: emptyList(),
            finalizeCommand = json.optString("FINALIZE_COMMAND", null)?.let { ParametrisedCommand.parse(it) },
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
