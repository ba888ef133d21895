package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

/**
 * Parses a declined-transaction response. Every field may be absent: the title and description
 * are translation keys of the message to show, the transaction id is the backend's id of the
 * payment.
 */
class TransactionDeclinedPayloadParser : Response.Parser<TransactionDeclinedPayload> {
    @Throws(IOException::class)
    override fun parse(json: JSONObject): TransactionDeclinedPayload = try {
        TransactionDeclinedPayload(
            state = json.getStringOrNull("EMV_PROTOCOL_STATE"),
            result = json.getStringOrNull("EMV_CONVERSATION_RESULT"),
            title = json.getStringOrNull("TITLE"),
            description = json.getStringOrNull("DESCRIPTION"),
            transactionId = json.getStringOrNull("CARD_PAYMENT_UUID"),
        )
    } catch (e: JSONException) {
        throw IOException("Syntax error", e)
    }
}
