/*
 * Declares a fluent builder for the JSON body of a transaction request. Every setter returns the
 * builder so calls can chain, and build serializes everything set so far into a string. create
 * returns the implementation, which is tied to the app, platform and last-location data passed at
 * construction.
 */
package com.torlatro.sdk.feature.cardreader.payment.network

import com.torlatro.sdk.core.os.LocationData
import com.torlatro.sdk.feature.cardreader.payment.CardType
import com.torlatro.sdk.feature.cardreader.payment.TransactionReference
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.PlatformInfo
import java.util.Currency
import java.util.UUID
import org.json.JSONException

interface TransactionRequest {

    fun protocolState(state: String): TransactionRequest

    fun protocolFeatures(features: List<String>): TransactionRequest

    fun context(context: String): TransactionRequest

    fun identifier(identifier: String): TransactionRequest

    fun readerConnectionType(type: String): TransactionRequest

    fun responses(responses: List<ByteArray>): TransactionRequest

    /**
     * Takes a list of byte arrays that the implementation joins into one buffer. The parameter
     * keeps the name responses.
     */
    fun descriptors(responses: List<ByteArray>): TransactionRequest

    @Throws(JSONException::class)
    fun swipeData(data: ByteArray): TransactionRequest

    fun reference(reference: TransactionReference): TransactionRequest

    fun currency(currency: Currency): TransactionRequest

    fun amount(amount: Long): TransactionRequest

    fun gratuityAmount(amount: Long): TransactionRequest

    fun timeZoneOffset(offset: Long): TransactionRequest

    fun localId(id: UUID): TransactionRequest

    /**
     * Both values come in one call, and the card type is applied whatever the installment count
     * is.
     */
    fun installments(installments: Int, cardType: CardType): TransactionRequest

    fun build(): String

    companion object {
        fun create(appInfo: AppInfo, platformInfo: PlatformInfo, lastLocation: LocationData): TransactionRequest = TransactionRequestImpl(appInfo, platformInfo, lastLocation)
    }
}
