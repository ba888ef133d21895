/*
 * Turns a JSON object into a QrcPayment. toQrcPayment reads the top-level fields with
 * null-returning getters and passes the nested commission, details and references objects to
 * private converters. Those converters build the commission model, the coordinates and the
 * reference map. A missing uuid or amount, or coordinates lacking latitude or longitude, aborts
 * the whole parse with a JSONException, while other absent fields simply become null.
 */
package com.torlatro.sdk.feature.qrc.model

import com.torlatro.sdk.feature.qrc.util.getDoubleOrNull
import com.torlatro.sdk.feature.qrc.util.getLongOrNull
import com.torlatro.sdk.feature.qrc.util.getStringOrNull
import org.json.JSONException
import org.json.JSONObject

private fun JSONObject.toQrcPaymentCommissionModel() = QrcPaymentCommissionModelImpl(
    fixed = getLongOrNull("fixed"),
    percentage = getDoubleOrNull("percentage"),
)

private fun JSONObject.toQrcPaymentCommission() = QrcPaymentCommissionImpl(
    totalAmount = getLongOrNull("totalAmount"),
    vatAmount = getLongOrNull("vatAmount"),
    vatRate = getDoubleOrNull("vatRate"),
    modelId = getStringOrNull("modelId"),
    model = optJSONObject("model")?.toQrcPaymentCommissionModel()
)

/**
 * Coordinates are all or nothing: an existing coordinates object missing either value fails the
 * entire payment parse instead of producing null coordinates.
 */
private fun JSONObject.toQrcCoordinates() = QrcCoordinates(
    latitude = getDoubleOrNull("latitude") ?: throw JSONException("Broken json"),
    longitude = getDoubleOrNull("longitude") ?: throw JSONException("Broken json")
)

private fun JSONObject.toQrcPaymentDetails() = QrcPaymentDetailsImpl(
    transactionId = getStringOrNull("transactionId"),
    coordinates = optJSONObject("coordinates")?.toQrcCoordinates()
)

/**
 * Copies each key of the references object into a map with getString; mutableMapOf keeps keys in
 * the order keys() yields them.
 */
private fun JSONObject.toQrcReferences() = QrcReferencesInternal(mutableMapOf<String, String>().apply {
    keys().forEach { key ->
        put(key, getString(key))
    }
})

@Throws(JSONException::class)
fun JSONObject.toQrcPayment(): QrcPayment {
    return QrcPaymentImpl(
        rawJSON = toString(),
        type = getStringOrNull("type"),
        uuid = getStringOrNull("uuid") ?: throw JSONException("Broken json"),
        receiverOrganization = getStringOrNull("receiverOrganization"),
        amount = getLongOrNull("amount") ?: throw JSONException("Broken json"),
        currency = getStringOrNull("currency"),
        country = getStringOrNull("country"),
        referenceNumber = getStringOrNull("referenceNumber"),
        references = optJSONObject("references")?.toQrcReferences(),
        createdAt = getStringOrNull("createdAt"),
        commission = optJSONObject("commission")?.toQrcPaymentCommission(),
        details = optJSONObject("details")?.toQrcPaymentDetails()
    )
}
