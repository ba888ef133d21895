/*
 * Sends requests to the Digitax backend through the injected DigitaxHTTPClient, reading base URL,
 * client name and API key from a replaceable config each time a URL or header map is built.
 * downloadTariff sends a GET with URL-encoded query parameters and returns the parsed DTO, or null
 * on any non-200 code or exception. Both upload entry points Base64-encode the shift bytes into an
 * UploadShiftDto and pass it to uploadShiftDataWithRetry. That method repeats uploadShiftData,
 * which turns transport failures and response codes into UploadShiftAPIException subtypes; the
 * subtype decides whether another attempt is made.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.api.digitax.messages.ShiftData
import com.landavik.digitax.core.misc.log
import com.landavik.digitax.core.util.Base64
import com.google.gson.Gson
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Class for communicating with Digitax's backend API, specifically for shift upload-related requests.
 */
class DigitaxShiftAPI(
    private val httpClient: DigitaxHTTPClient,
    private var config: DigitaxApiConfig,
) {

    companion object {
        private const val TAG = "DigitaxShiftAPI"
        /**
         * The wait comes before every attempt except the first, so an upload that fails every time
         * spends three waits, 15 seconds in total, in delay.
         */
        private const val UPLOAD_RETRY_WAIT_MS = 5000L // 5 seconds
        // Maximum number of retries for uploading shift data
        private const val MAX_UPLOAD_RETRIES = 3
    }

    /**
     * Converts individual parameters to DigitaxApiConfig.
     */
    constructor(
        httpClient: DigitaxHTTPClient,
        baseUrl: String,
        clientName: String,
        apiKey: String
    ) : this(httpClient, DigitaxApiConfig(baseUrl, clientName, apiKey))

    /**
     * Later URL and header builds read the new value. An upload already retrying keeps the DTO
     * built with the old clientName but uses the new URL and key on its next attempt.
     */
    fun setConfig(config: DigitaxApiConfig) {
        this.config = config
    }

    /**
     * URL for uploading shift data.
     */
    private fun createShiftURL(): URL {
        return URL("${config.baseUrl}/api/v1/shift")
    }

    /**
     * Headers required by this API.
     */
    private fun getRequiredHeaders(): Map<String, String> {
        return mapOf(
            "x-api-key" to config.apiKey
        )
    }

    /**
     * TEST-ONLY method to access getRequiredHeaders for unit testing.
     */
    fun getRequiredHeadersForTest(): Map<String, String> {
        return getRequiredHeaders()
    }

    /**
     * Retrieve tariffs.
     * @return the parsed tariff response, or null if request failed.
     */
    suspend fun downloadTariff(
        taximeterVersion: String,
        vehicleId: String,
        organizationId: String,
        crc: String
    ): FindTariffDto? = withContext(Dispatchers.IO) {
        try {
            val baseUrl = "${config.baseUrl}/api/v1/tariff/digitax"
            // Values pass through toString before encoding, so the booleans become "true". Keys
            // are not encoded. The result has the form
            // "?taximeterType=...&organizationNumber=...", in insertion order.
            val queryParamString = mapOf(
                "taximeterType" to taximeterVersion,
                "organizationNumber" to organizationId,
                "registrationNumber" to vehicleId,
                "tariffCrc" to crc,
                "includeProgDateConfig" to true,
                "includeTariffConfig" to true,
            ).map { "${it.key}=${URLEncoder.encode(it.value.toString(), "UTF-8")}" }.joinToString("&", prefix = "?")
            val url = URL(baseUrl + queryParamString)
            val response =
                httpClient.getJSON(url, getRequiredHeaders(), "")
            // Any status other than 200 gives null, so the caller cannot tell an HTTP error from a
            // network or parse failure, which also gives null.
            if (response.code == 200)
                Gson().fromJson(response.contentString, FindTariffDto::class.java)
            else
                null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    @Throws(UploadShiftAPIException::class)
    suspend fun uploadShiftDataSVE06(
        shiftData: ShiftData.SVE06,
        vehicleId: String,
        organizationId: String,
        organizationName: String
    ) {
        // The whole allData payload is encoded, matching the ShiftDataEncoding.Base64 declared in
        // the DTO.
        val allShiftBinaryData = Base64.encode(shiftData.allData)

        val uploadShiftDto = UploadShiftDto(
            taximeterType = TaximeterType.SVE06,
            shiftData = allShiftBinaryData,
            vehicleId = vehicleId,
            organizationId = organizationId,
            organizationName = organizationName,
            taximeterBrand = TaximeterBrand.Digitax,
            shiftDataEncoding = ShiftDataEncoding.Base64,
            client = config.clientName
        )

        uploadShiftDataWithRetry(uploadShiftDto)
    }

    @Throws(UploadShiftAPIException::class)
    suspend fun uploadShiftDataSVM05(shiftData: ShiftData.SVM05) {
        val allShiftBinaryData = Base64.encode(shiftData.allData)

        val uploadShiftDto = UploadShiftDto(
            taximeterType = TaximeterType.valueOf(shiftData.taximeterType),
            shiftData = allShiftBinaryData,
            taximeterBrand = TaximeterBrand.Digitax,
            shiftDataEncoding = ShiftDataEncoding.Base64,
            client = config.clientName
        )

        uploadShiftDataWithRetry(uploadShiftDto)
    }

    @Throws(UploadShiftAPIException::class)
    private suspend fun uploadShiftDataWithRetry(uploadShiftDto: UploadShiftDto) {
        val retryExceptions = mutableListOf<UploadShiftAPIException>()
        // The range is inclusive: with MAX_UPLOAD_RETRIES of 3 this makes four attempts, one first
        // try and three retries.
        for (retry in 0..MAX_UPLOAD_RETRIES) {
            if (retry > 0) {
                delay(UPLOAD_RETRY_WAIT_MS)
                log.debug(TAG, "Retrying shift upload...")
            }

            // The subtype catches must come before the general UploadShiftAPIException catch, or
            // the non-retried cases would be swallowed and retried.
            try {
                uploadShiftData(uploadShiftDto)
                return
            } catch (e: UploadShiftAPIException.ErrorResponseCRCFailed) {
                // Not retried
                throw e
            } catch (e: UploadShiftAPIException.AuthorizationFailed) {
                // Not retried
                throw e
            } catch (e: UploadShiftAPIException) {
                // Each retryable failure is kept in order so that MaxRetries can report every
                // attempt's error.
                val cause = e.cause
                log.warn(TAG, "Shift error: $e, cause: $cause")
                // Fall through to retry
                retryExceptions.add(e)
            }
        }
        // Operation failed after all attempts
        throw UploadShiftAPIException.MaxRetries(retryExceptions)
    }

    @Throws(UploadShiftAPIException::class)
    private suspend fun uploadShiftData(uploadShiftDto: UploadShiftDto) {
        val url = createShiftURL()
        // Only IOException is wrapped as the retryable SendFailed. Any other exception from
        // postJSON escapes the retry loop unchanged.
        val uploadShiftResponse = try {
            httpClient.postJSON(
                url,
                getRequiredHeaders(),
                uploadShiftDto.toJSON()
            )
        } catch (e: IOException) {
            throw UploadShiftAPIException.SendFailed(e)
        }

        // With 200 the upload counts as done. 401 and 403 raise AuthorizationFailed, which is not
        // retried. Any other code, such as 500, raises ErrorResponseUnknown, which is retried and
        // after four failures becomes MaxRetries.
        when (uploadShiftResponse.code) {
            200 -> {
                val response = uploadShiftResponse.contentString
                log.debug(TAG, "Shift data uploaded successfully. Response message: $response")
            }
            401,
            403 -> {
                throw UploadShiftAPIException.AuthorizationFailed(uploadShiftResponse.contentString)
            }
            else -> {
                log.warn(
                    TAG,
                    "Error response from server, code ${uploadShiftResponse.code}. Response: ${uploadShiftResponse.contentString}"
                )
                throw UploadShiftAPIException.ErrorResponseUnknown(uploadShiftResponse.code.toString())
            }
        }
    }
}
