/*
 * Turns a JSON object into a CardPaymentPayload, taking the currency and the transaction reference
 * from the constructor rather than from the response. amount and cardPaymentUUID are required and
 * raise IOException when absent, while the other JSON fields are optional and become null.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.CardPaymentPayload

import java.io.IOException
import java.util.Currency

import org.json.JSONException
import org.json.JSONObject

class CardPaymentPayloadParser(private val currency: Currency, private val referenceId: String) : Response.Parser<CardPaymentPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject) = try {
        // -1 is the optLong fallback, so a missing amount and a literal amount of -1 are both
        // rejected. isRefunded is always false here, and a date that does not match the RFC 3339
        // pattern becomes null with a log entry rather than an exception.
        CardPaymentPayload(
                transactionReference = referenceId,
                amount = json.optLong("amount", -1L).takeIf { it != -1L } ?: throw
                IOException("amount field is missed or null"),
                cardPaymentUuid = json.getStringOrNull("cardPaymentUUID") ?: throw
                IOException("cardPaymentUUID field is missed or null"),
                currency = currency,
                isRefunded = false,
                date = json.getStringOrNull("date")?.toDateRFC3339(),
                referenceNumber = json.getStringOrNull("referenceNumber"),
                cardType = json.getStringOrNull("cardType"),
                cardPaymentEntryMode = json.getStringOrNull("cardPaymentEntryMode"),
                panLastDigits = json.getStringOrNull("panLastDigits"),
                applicationName = json.getStringOrNull("applicationName")
        )
    } catch (e: JSONException) {
        // JSONException is rethrown as IOException, so callers handle the single failure type that
        // @Throws declares.
        throw IOException(e)
    }
}
