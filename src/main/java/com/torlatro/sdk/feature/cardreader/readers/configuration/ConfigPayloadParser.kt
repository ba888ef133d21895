/*
 * Maps the JSON of a configuration reply onto ConfigPayload and turns any JSONException into
 * IOException, so callers handle one exception type. Only EMV_PROTOCOL_STATE is required. A
 * missing command array becomes an empty list, a missing NAMED_COMMANDS an empty map, and a
 * missing SOFTWARE_UPDATE or PIN_BYPASS_SUPPORTED is passed as -1 to its deserializer.
 */
package com.torlatro.sdk.feature.cardreader.readers.configuration

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.readers.core.NamedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.ParametrisedCommand
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.PinByPassSupported
import com.torlatro.sdk.feature.cardreader.readers.core.configuration.ReaderSoftwareUpdate
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Reads a configuration reply. Commands are hex strings, or objects (HEX with [NAME] slots,
 * PARAMETERS, HAS_CHECKSUM) whose slots the SDK fills in; named commands are objects holding a
 * COMMANDS array and an optional CONVERSATION_CONTEXT.
 */
class ConfigPayloadParser : Response.Parser<ConfigPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject): ConfigPayload {
        try {
            // A reply without the state key fails here as IOException, before any other field is
            // read.
            val state = json.optString("EMV_PROTOCOL_STATE", null) ?: throw IOException("EMV_PROTOCOL_STATE field is missed or null")
            val named = json.optJSONObject("NAMED_COMMANDS")
            return ConfigPayload(
                state = state,
                context = json.optString("CONVERSATION_CONTEXT", null),
                commands = json.optJSONArray("EMV_COMMANDS").toCommands(),
                namedCommands = named?.keys()?.asSequence()?.associateWith { key ->
                    named.getJSONObject(key).let {
                        // Each named command is read like the top-level commands. For example,
                        // {"INIT_TRANSACTION": {"COMMANDS": [...]}} maps that key to its command
                        // list, with the context null when absent. A value that is not an object
                        // makes getJSONObject throw, which is caught below.
                        NamedCommand.create(it.optJSONArray("COMMANDS").toCommands(), it.optString("CONVERSATION_CONTEXT", null))
                    }
                } ?: emptyMap(),
                softwareUpdate = ReaderSoftwareUpdate.deserialize(json.optInt("SOFTWARE_UPDATE", -1)),
                pinByPassSupport = PinByPassSupported.deserialize(json.optInt("PIN_BYPASS_SUPPORTED", -1)),
            )
        } catch (e: JSONException) {
            // The JSONException is kept as the cause, so the failing field stays visible in logs.
            throw IOException("Syntax error", e)
        }
    }

    private fun JSONArray?.toCommands(): List<ParametrisedCommand> =
        if (this == null) emptyList() else (0 until length()).map {
            // An element that is an object is parsed as a parametrised command; any other element
            // is read with getString and parsed as a command string.
            optJSONObject(it)?.let { command -> ParametrisedCommand.parse(command) } ?: ParametrisedCommand.parse(getString(it))
        }
}
