/*
 * Parses a refund response into a RefundPayload, combining the caller's originalAmount with
 * AMOUNT, CARD_PAYMENT_UUID and the optional card fields from the JSON.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.Response
import com.torlatro.sdk.feature.cardreader.payment.refunds.RefundPayload

import java.io.IOException

import kotlin.math.abs

import org.json.JSONException
import org.json.JSONObject

class RefundPayloadParser(private val originalAmount: Long) : Response.Parser<RefundPayload> {

    @Throws(IOException::class)
    override fun parse(json: JSONObject) = try {
        // AMOUNT is read as an absolute value, so -400 and 400 both give 400. A missing AMOUNT
        // makes getLong throw JSONException, which surfaces as IOException.
        RefundPayload(
                originalAmount = originalAmount,
                refundedAmount = abs(
                        json.getLong("AMOUNT")
                ),
                cardPaymentUUID = json.getStringOrNull("CARD_PAYMENT_UUID") ?: throw IOException("CARD_PAYMENT_UUID field is missed or null"),
                cardType = json.getStringOrNull("CARD_TYPE"),
                maskedPan = json.getStringOrNull("MASKED_PAN")
        )
    } catch (e: JSONException) {
        throw IOException(e)
    }
}
