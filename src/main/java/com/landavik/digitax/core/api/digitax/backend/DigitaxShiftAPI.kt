/*
 * Talks to a backend over HTTP through DigitaxHTTPClient for two jobs: fetching a tariff with a
 * GET query and posting shift data as JSON. Both jobs build their URLs from taximeterShiftApiUrl
 * in the current config and send the x-api-key header from that same config, so a setConfig call
 * affects every later request. A shift upload goes from the raw-bytes overload, which builds an
 * UploadShiftDto, into the retry loop, which calls the single-attempt overload and decides from
 * the exception type whether to retry or rethrow.
 */
package com.landavik.digitax.core.api.digitax.backend

import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.Base64
import com.google.gson.Gson
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.delay

class DigitaxShiftAPI(
    private val httpClient: DigitaxHTTPClient,
    digitaxApiConfig: DigitaxApiConfig
) {

    /**
     * Uses baseUrl for both digitaxServiceApiUrl and taximeterShiftApiUrl.
     */
    constructor(
        httpClient: DigitaxHTTPClient,
        baseUrl: String,
        clientName: String,
        apiKey: String
    ) : this(
        httpClient,
        MutableDigitaxApiConfig(
            digitaxServiceApiUrl = baseUrl,
            taximeterShiftApiUrl = baseUrl,
            clientName = clientName,
            apiKey = apiKey
        )
    )

    companion object {
        private const val TAG = "DigitaxShiftAPI"
        // The loop runs over 0..MAX_UPLOAD_RETRIES, so 3 means up to four attempts. Each of the
        // three retries waits 5000 ms first, which adds at least 15 seconds of waiting before
        // MaxRetries is thrown.
        private const val MAX_UPLOAD_RETRIES = 3
        private const val UPLOAD_RETRY_WAIT_MS = 5000L
        private const val UPLOAD_ENDPOINT = "/api/v1/shift"
    }

    // API config is settable so that it can be changed at runtime
    private var digitaxApiConfig = digitaxApiConfig

    fun setConfig(config: DigitaxApiConfig) {
        digitaxApiConfig = config
    }

    private fun createShiftURL(): URL {
        try {
            // Any exception from parsing or toURL is rewrapped as HttpApiException.
            // uploadShiftData then catches it and turns it into SendFailed, which the retry loop
            // retries.
            return URI("${digitaxApiConfig.taximeterShiftApiUrl}$UPLOAD_ENDPOINT").toURL()
        } catch (e: Exception) {
            throw HttpApiException("Failed to create URL from endpoint: ${digitaxApiConfig.taximeterShiftApiUrl}$UPLOAD_ENDPOINT", e)
        }
    }

    private fun getRequiredHeaders(): Map<String, String> {
        return mapOf("x-api-key" to digitaxApiConfig.apiKey)
    }

    // Public wrapper for testing
    fun getRequiredHeadersForTest(): Map<String, String> = getRequiredHeaders()

    // --------------------------------------------------------------------------------------------
    // Downloading Tariff
    // --------------------------------------------------------------------------------------------

    private fun encodeUrl(parameter: String): String {
        return URLEncoder.encode(parameter, "UTF-8")
    }

    suspend fun downloadTariff(taximeterVersion: String, vehicleId: String, organizationId: String, crc: String): FindTariffDto? {

        // The Boolean values become "true" through toString before they are encoded. For example,
        // a vehicleId of "AB 123" is sent as registrationNumber=AB+123.
        val parameters = mapOf(
            "taximeterType" to taximeterVersion,
            "organizationNumber" to organizationId,
            "registrationNumber" to vehicleId,
            "tariffCrc" to crc,
            "includeProgDateConfig" to true,
            "includeTariffConfig" to true
        )

        // Only the values are URL-encoded, the keys are used as they are
        val urlParameters = ("?" + parameters.map { "${it.key}=${encodeUrl(it.value.toString())}" }.joinToString("&"))
        val url = "${digitaxApiConfig.taximeterShiftApiUrl}/api/v1/tariff/digitax$urlParameters"

        var tariff: FindTariffDto? = null

        try {
            // A non-200 response returns null without any log entry. Only the two caught exception
            // types are handled, so any other exception from the client or from Gson reaches the
            // caller.
            val response = httpClient.getJSON(URI("$url").toURL(), getRequiredHeaders())
            if (response.code == 200) {
                tariff = Gson().fromJson(response.contentString, FindTariffDto::class.java)
            }
        } catch (e: HttpApiException) {
            log.error(TAG, e){ "downloadTariff(): Failed" }
        } catch (e: URISyntaxException) {
            log.error(TAG, e){ "downloadTariff(): Failed" }
        }

        return tariff
    }

    // --------------------------------------------------------------------------------------------
    // Uploading Shift Data
    // --------------------------------------------------------------------------------------------

    /**
     * Uploads the specified data as a shift.
     * Makes multiple retries if necessary.
     * @throws UploadShiftAPIException if the upload fails after retries.
     */
    suspend fun uploadShiftData(taximeterType: String, registrationNumber: String, organizationNumber: String, organizationName: String, data: ByteArray) {
        // shiftData holds the Base64 text of data, and encoding marks it as such. clientName is
        // read from the config at call time, so it follows any earlier setConfig.
        val shiftDto = UploadShiftDto(
            taximeterType = taximeterType,
            shiftData = Base64.encode(data),
            registrationNumber = registrationNumber,
            organizationNumber = organizationNumber,
            organizationName = organizationName,
            softwareName = "Digitax",
            encoding = ShiftDataEncoding.Base64,
            clientName = digitaxApiConfig.clientName
        )
        uploadShiftDataWithRetry(shiftDto)
    }

    suspend fun uploadShiftDataWithRetry(uploadShiftDto: UploadShiftDto) {

        // Collects one exception per failed attempt, so MaxRetries carries every cause after all
        // four attempts fail.
        val retryErrorCauses = mutableListOf<UploadShiftAPIException>()

        for (retryCount in 0..MAX_UPLOAD_RETRIES) {
            if (retryCount > 0) {
                delay(UPLOAD_RETRY_WAIT_MS)
                log.debug(TAG, "Retrying shift upload...")
            }
            try {
                uploadShiftData(uploadShiftDto)
                return
            } catch (e: UploadShiftAPIException.ErrorResponseCRCFailed) {
                throw e // not retried
            } catch (e: UploadShiftAPIException.AuthorizationFailed) {
                throw e // not retried
            } catch (e: UploadShiftAPIException) {
                // Retry everything else.
                log.warn(TAG, "Shift error: $e, cause: ${e.cause}")
                retryErrorCauses.add(e)
            }
        }

        // Reached only when every attempt failed with a retriable error.
        throw UploadShiftAPIException.MaxRetries(retryErrorCauses)
    }

    suspend fun uploadShiftData(uploadShiftDto: UploadShiftDto) {

        // --- Send request ---

        val response: DigitaxHTTPClient.HTTPResponse
        try {
            response = httpClient.postJSON(
                url = createShiftURL(),
                headers = getRequiredHeaders(),
                jsonStr = uploadShiftDto.toJSON()
            )
        } catch (e: HttpApiException) {
            // Network failures and URL-building failures both end up here as SendFailed.
            throw UploadShiftAPIException.SendFailed(e)
        }

        // Acceptable responses

        if (response.code == 200) {
            log.debug(TAG, "Shift data uploaded successfully. Response message: ${response.contentString}")
            return
        }

        // Errors

        when (response.code) {
            // 401 and 403 become AuthorizationFailed, which the retry loop rethrows at once. Any
            // other non-200 code, such as 500, falls through to ErrorResponseUnknown and is
            // retried.
            401, 403 -> throw UploadShiftAPIException.AuthorizationFailed(response.contentString)
        }

        log.warn(TAG, "Error response from server, code ${response.code}. Response: ${response.contentString}")
        // Only the status code, as a string, goes into the exception. The response body appears
        // only in the warning log above.
        throw UploadShiftAPIException.ErrorResponseUnknown(response.code.toString())
    }
}
