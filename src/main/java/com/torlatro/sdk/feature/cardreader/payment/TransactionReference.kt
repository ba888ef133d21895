package com.torlatro.sdk.feature.cardreader.payment

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

private const val KEY_ID = "apiReference"
private const val KEY_MAGNES_CLIENT_ID = "magnesClientMetadataId"

/**
 * The caller's reference of a payment: its id plus the extra key/value pairs the caller put on it.
 * It travels with the payment request as the "references" object and comes back in the approval.
 */
@Parcelize
class TransactionReference internal constructor(
    val id: String,
    private val extras: Map<String, String>
) : Parcelable {

    class Builder(private val id: String) {
        private val extras = LinkedHashMap<String, String>()

        fun put(key: String, value: String): Builder = apply { extras[key] = value }

        fun build(): TransactionReference = TransactionReference(id, LinkedHashMap(extras))
    }

    /**
     * A copy that also carries the Magnes client metadata id.
     */
    internal fun prepareMagnesClientId(clientId: String): TransactionReference =
        TransactionReference(id, LinkedHashMap(extras).apply { put(KEY_MAGNES_CLIENT_ID, clientId) })

    internal fun extra(key: String): String? = extras[key]

    @JvmName("packToObject\$torlatro_payments_sdk")
    internal fun packToObject(json: JSONObject) {
        json.put(KEY_ID, id)
        extras.forEach { (key, value) -> json.put(key, value) }
    }

    override fun toString(): String = "TransactionReference[$id]"

    companion object {
        /**
         * Reads back what [packToObject] wrote; null when there is no object or no id in it.
         */
        fun fromJSON(json: JSONObject?): TransactionReference? {
            val id = json?.optString(KEY_ID, null) ?: return null
            val extras = LinkedHashMap<String, String>()
            json.keys().forEach { key -> if (key != KEY_ID) extras[key] = json.get(key).toString() }
            return TransactionReference(id, extras)
        }
    }
}
