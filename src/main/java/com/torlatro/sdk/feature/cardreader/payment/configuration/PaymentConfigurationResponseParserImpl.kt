/*
 * Turns the JSON text of a payment configuration response into a PaymentConfigurationResponse.
 * parse checks that the top-level value is an object with a RESPONSE_CODE. It then passes the
 * optional PAYLOAD object to two helpers: one builds the installments configuration, the other a
 * map of per-reader gratuity and offline settings. Any JSONException raised along this path,
 * including inside the helpers, reaches the caller as an IOException.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Parses the payment configuration response: the response code and, from its "PAYLOAD",
 * the account type selection flag, the installments configuration and the gratuity and
 * offline configuration of each "DATECS_DEVICE*" reader.
 */
internal class PaymentConfigurationResponseParserImpl : PaymentConfigurationResponseParser {
    /**
     * Returns null when the payload, INSTALLMENT_CONFIG, MIN_AMOUNT or OPTIONS is missing or JSON
     * null, since isNull covers both cases. Otherwise, for {"MIN_AMOUNT": 500, "OPTIONS": [3, 6,
     * 12]} the result has options [3, 6, 12] in the same order and minAmount 500.
     */
    private fun parseInstallmentsConfiguration(payload: JSONObject?): PaymentConfigurationResponse.InstallmentsConfiguration? {
        if (payload == null || payload.isNull("INSTALLMENT_CONFIG")) {
            return null
        }
        val installmentConfig = payload.getJSONObject("INSTALLMENT_CONFIG")
        if (installmentConfig.isNull("MIN_AMOUNT") || installmentConfig.isNull("OPTIONS")) {
            return null
        }

        val options: JSONArray = installmentConfig.getJSONArray("OPTIONS")
        val installmentOptions = mutableListOf<Int>()
        // getInt throws JSONException for an element that cannot be read as an int, which parse
        // reports as an IOException.
        repeat(options.length()) {
            installmentOptions.add(options.getInt(it))
        }
        val minAmount: Int = installmentConfig.getInt("MIN_AMOUNT")

        return PaymentConfigurationResponse.InstallmentsConfiguration(
            options = installmentOptions.toIntArray(),
            minAmount = minAmount,
        )
    }

    /**
     * Builds one entry for each payload key that starts with "DATECS_DEVICE" and that
     * toReaderModel recognizes. Other keys, such as "ACCOUNT_TYPE_SELECTION", are ignored, and an
     * unrecognized suffix is skipped rather than failing. Returns an empty map when the payload is
     * null.
     */
    private fun parseReadersPaymentConfiguration(payloadObject: JSONObject?): Map<ReaderModel, PaymentConfigurationResponse.ReaderPaymentConfiguration> {
        val configuration = mutableMapOf<ReaderModel, PaymentConfigurationResponse.ReaderPaymentConfiguration>()
        if (payloadObject != null) {
            for (readerType in payloadObject.keys()) {
                if (readerType.startsWith("DATECS_DEVICE")) {
                    val readerModel = readerType.toReaderModel() ?: continue
                    val payload = payloadObject.getJSONObject(readerType)

                    var gratuityConfiguration: PaymentConfigurationResponse.GratuityConfiguration? = null

                    // Each accepted reader entry must be an object holding GRATUITY and OFFLINE
                    // objects. If either is missing, getJSONObject throws and the whole response
                    // fails to parse.
                    val gratuityObj = payload.getJSONObject("GRATUITY")
                    // Gratuity stays null unless TYPE, TYPES, MIN_PA_VERSION and CURRENCY_EXPONENT
                    // are all present and non-null in GRATUITY. AVAILABLE is not checked, so it
                    // must be present once this branch is taken.
                    if (!gratuityObj.isNull("TYPE") && !gratuityObj.isNull("TYPES") && !gratuityObj.isNull(
                            "MIN_PA_VERSION"
                        ) && !gratuityObj.isNull("CURRENCY_EXPONENT")
                    ) {
                        val isAvailable: Boolean = gratuityObj.getBoolean("AVAILABLE")
                        val defaultType: String = gratuityObj.getString("TYPE")
                        val currencyExponent: String = gratuityObj.getString("CURRENCY_EXPONENT")
                        val typesArray: JSONArray = gratuityObj.getJSONArray("TYPES")
                        val types = mutableListOf<PaymentConfigurationResponse.GratuityStyle>()
                        (0 until typesArray.length()).forEach { index ->
                            val typeObj = typesArray.getJSONObject(index)
                            val type: String = typeObj.getString("TYPE")
                            val minPaVersion: String = typeObj.getString("MIN_PA_VERSION")
                            val allowCents = typeObj.getBoolean("ALLOW_CENTS")
                            // Only styles whose TYPE is "PERCENTAGE" read PREDEFINED_PERCENTAGES,
                            // so [10, 15, 20] becomes the list [10, 15, 20]; every other style
                            // gets null.
                            val predefinedPercentages: MutableList<Int>? =
                                if (type == "PERCENTAGE") {
                                    val percentagesArray: JSONArray =
                                        typeObj.getJSONArray("PREDEFINED_PERCENTAGES")
                                    MutableList(size = percentagesArray.length(),
                                        init = { percentagesArray.getInt(it) })
                                } else {
                                    null
                                }
                            types.add(
                                PaymentConfigurationResponse.GratuityStyle(
                                    style = type,
                                    allowCents = allowCents,
                                    defaultPercentages = predefinedPercentages,
                                    minimumVersion = minPaVersion
                                )
                            )
                        }
                        gratuityConfiguration = PaymentConfigurationResponse.GratuityConfiguration(
                            isAvailable,
                            defaultType,
                            types,
                            currencyExponent
                        )
                    }

                    // Offline availability is read for every accepted reader, whether or not
                    // gratuity was parsed.
                    val isOfflineAvailable = payload.getJSONObject("OFFLINE").getBoolean("AVAILABLE")
                    val offlineConfiguration = PaymentConfigurationResponse.OfflineConfiguration(isOfflineAvailable)

                    // JSON object keys are distinct and toReaderModel maps them one to one, so no
                    // entry is overwritten.
                    configuration[readerModel] = PaymentConfigurationResponse.ReaderPaymentConfiguration(gratuityConfiguration, offlineConfiguration)
                }
            }
        }
        return configuration
    }

    @Throws(IOException::class)
    override fun parse(json: String): PaymentConfigurationResponse {
        return try {
            // Only a top-level object is accepted; an array or a bare value gives an IOException
            // that quotes the raw input.
            val root = when (val data = JSONTokener(json).nextValue()) {
                is JSONObject -> data
                else -> throw IOException("Invalid response [$json]")
            }
            // RESPONSE_CODE is the one required field. A missing or non-object PAYLOAD still
            // yields a response, with no account type selection, no installments and an empty
            // reader map.
            if (!root.has("RESPONSE_CODE")) {
                throw IOException("RESPONSE_CODE field is missed")
            }
            val responseCode: Int = root.getInt("RESPONSE_CODE")
            val payload = root.optJSONObject("PAYLOAD")
            // False unless the payload has ACCOUNT_TYPE_SELECTION set to true.
            val accountTypes =
                payload != null && payload.has("ACCOUNT_TYPE_SELECTION") && payload.getBoolean(
                    "ACCOUNT_TYPE_SELECTION"
                )
            val installmentConfiguration = parseInstallmentsConfiguration(payload)
            val configuration = parseReadersPaymentConfiguration(payload)
            PaymentConfigurationResponse(responseCode, accountTypes, configuration, installmentConfiguration)
        } catch (e: JSONException) {
            throw IOException("Syntax error", e)
        }
    }
}
