/*
 * Builds the request JSON in two objects. Top-level fields go into request, and reference data
 * goes into references, which build attaches under REFERENCES before serializing. The constructor
 * writes SDK, platform and last-location info first, so every built string carries it. Setters may
 * be called in any order or repeated, and a repeated key keeps the last value.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.commons.network.putBuffer
import com.torlatro.sdk.commons.network.putLastLocation
import com.torlatro.sdk.commons.network.putPlatformInfo
import com.torlatro.sdk.commons.network.putSdkInfo
import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.Currency
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TransactionRequestImpl(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData) : TransactionRequest {

    @JvmField
    val request = JSONObject()
    @JvmField
    val references = JSONObject()

    init {
        request.putSdkInfo(appInfo)
        request.putPlatformInfo(platformInfo)
        request.putLastLocation(lastLocation)
    }

    override fun protocolState(state: String): TransactionRequest = this
        .also { request.putOpt("EMV_PROTOCOL_STATE", state) }

    override fun protocolFeatures(features: List<String>): TransactionRequest = this.also {
        // The fold keeps list order, and an empty list still writes an empty array.
        request
            .putOpt("EMV_PROTOCOL_FEATURES", features.fold(JSONArray()) { acc, s -> acc.put(s) })
    }

    override fun context(context: String): TransactionRequest = this
        .also { request.put("CONVERSATION_CONTEXT", context) }

    override fun identifier(identifier: String): TransactionRequest = this
        .also { request.put("READER_IDENTIFIER", identifier) }

    override fun readerConnectionType(type: String): TransactionRequest = this
        .also { request.put("READER_CONNECTION_TYPE", type) }

    override fun responses(responses: List<ByteArray>): TransactionRequest = this
        .also { request.putBuffer("RESPONSE_PAYLOADS", responses) }

    override fun descriptors(responses: List<ByteArray>): TransactionRequest = this
        .also { request.putBuffer("DESCRIPTORS_RESPONSE", responses.fold(byteArrayOf()) { acc, bytes -> acc + bytes }) }

    @Throws(JSONException::class)
    override fun swipeData(data: ByteArray): TransactionRequest = this
        .also { request.putBuffer("SWIPE_DATA", data) }

    override fun reference(reference: TransactionReference): TransactionRequest = this
        .also { reference.packToObject(references) }

    override fun currency(currency: Currency): TransactionRequest = this
        .also { request.putOpt("currency", currency.currencyCode) }

    override fun amount(amount: Long): TransactionRequest = this
        .also { request.putOpt("AMOUNT", amount) }

    override fun gratuityAmount(amount: Long): TransactionRequest = this
        .also { references.putOpt("gratuityAmount", amount) }

    override fun timeZoneOffset(offset: Long): TransactionRequest = this
        .also { request.put("TRANSACTION_TIME_GMT_OFFSET", offset) }

    override fun localId(id: UUID): TransactionRequest = this
        .also { references.put("localUUID", id.toString()) }

    override fun installments(installments: Int, cardType: CardType): TransactionRequest = this
        .also { if (installments > 1) request.putOpt("NR_INSTALLMENTS", installments) }
        .also {
            // Any card type other than Credit or Debit leaves ACCOUNT_TYPE as it was, so a later
            // call with such a type keeps the earlier value.
            when (cardType) {
                CardType.Credit -> request.put("ACCOUNT_TYPE", "CREDIT")
                CardType.Debit -> request.put("ACCOUNT_TYPE", "DEBIT")
                else -> Unit
            }
        }

    /**
     * put replaces REFERENCES each time, so build can be called again and each string reflects
     * every setter called up to that point.
     */
    override fun build() = request
        .also { request.put("REFERENCES", references) }
        .toString()
}
