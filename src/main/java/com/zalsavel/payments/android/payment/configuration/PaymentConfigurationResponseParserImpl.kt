/*
 * Turns JSON text from the configuration endpoint into a `PaymentConfigurationResponse`. `parse`
 * requires a root object with `RESPONSE_CODE`, reads an optional `PAYLOAD`, and hands that payload
 * to two private helpers. Each helper returns null when its required keys are missing. Any
 * `JSONException` is rethrown as `IOException`, so callers see a single failure type.
 */
package com.zalsavel.payments.android.payment.configuration

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import java.io.IOException

internal class PaymentConfigurationResponseParserImpl : PaymentConfigurationResponseParser {

    private fun parseGratuityConfiguration(payload: JSONObject?): PaymentConfigurationResponse.GratuityConfiguration? {
        // All three keys must be present and non-null; if any is missing, the whole gratuity block
        // is dropped rather than partly filled.
        return if (payload != null
            && !payload.isNull("GRATUITY_TYPE")
            && !payload.isNull("GRATUITY_MIN_PA_VERSION")
            && !payload.isNull("GRATUITY_CURRENCY_EXPONENT")) {
            // A missing style list still yields a gratuity configuration, just with no available
            // styles.
            val gratuityJson = if (payload.isNull("GRATUITY_TYPES")) {
                JSONArray()
            } else {
                payload.getJSONArray("GRATUITY_TYPES")
            }

            // Each entry must be an object with `TYPE` and `ALLOW_CENTS`; a bad entry throws
            // `JSONException`, which fails the whole parse.
            val gratuities = (0 until gratuityJson.length())
                .map { gratuityJson.getJSONObject(it) }
                .map { PaymentConfigurationResponse.GratuityStyle(it.getString("TYPE"), it.getBoolean("ALLOW_CENTS")) }
                .toList()

            PaymentConfigurationResponse.GratuityConfiguration(
                payload.getString("GRATUITY_TYPE"),
                gratuities,
                payload.getString("GRATUITY_MIN_PA_VERSION"),
                payload.getString("GRATUITY_CURRENCY_EXPONENT")
            )
        } else {
            null
        }
    }

    private fun parseInstallmentsConfiguration(payload: JSONObject?): PaymentConfigurationResponse.InstallmentsConfiguration? {
        return when {
            // A missing or null `INSTALLMENT_CONFIG` means no installments. A value that is not an
            // object makes `getJSONObject` throw.
            payload == null || payload.isNull("INSTALLMENT_CONFIG") -> null
            else -> {
                val c = payload.getJSONObject("INSTALLMENT_CONFIG")
                // Both keys are required; with either one absent, installments are treated as
                // unconfigured.
                if (c.isNull("MIN_AMOUNT") || c.isNull("OPTIONS")) {
                    null
                } else {
                    val options = c.getJSONArray("OPTIONS")
                    PaymentConfigurationResponse.InstallmentsConfiguration(
                        IntArray(options.length()) { options.getInt(it) },
                        c.getInt("MIN_AMOUNT")
                    )
                }
            }
        }
    }

    override fun parse(json: String): PaymentConfigurationResponse {
        return try {
            // `nextValue` may return an array or primitive; `as?` maps those to null, which is
            // reported as an invalid response.
            val root = JSONTokener(json)
                .nextValue()
                .let { it as? JSONObject }
                ?: throw IOException("Invalid response [$json]")

            // A key that is present but not numeric passes this check and then fails in `getInt`,
            // surfacing as "Syntax error".
            if (!root.has("RESPONSE_CODE")) {
                throw IOException("RESPONSE_CODE field is missed")
            }

            val code = root.getInt("RESPONSE_CODE")

            // `optJSONObject` gives null for a missing or non-object `PAYLOAD`; both helpers
            // accept null.
            val payload = root.optJSONObject("PAYLOAD")

            // Defaults to false unless the flag is present and true, for example when there is no
            // payload at all.
            val accountTypeSelection = (payload != null
                    && payload.has("ACCOUNT_TYPE_SELECTION")
                    && payload.getBoolean("ACCOUNT_TYPE_SELECTION"))

            val installments = parseInstallmentsConfiguration(payload)

            val gratuity = parseGratuityConfiguration(payload)

            PaymentConfigurationResponse(
                code = code,
                accountTypeSelectionEnabled = accountTypeSelection,
                gratuity = gratuity,
                installments = installments
            )
        } catch (e: JSONException) {
            // Keeps the JSON exception as the cause, so the original position and message are
            // still available.
            throw IOException("Syntax error", e)
        }
    }
}
