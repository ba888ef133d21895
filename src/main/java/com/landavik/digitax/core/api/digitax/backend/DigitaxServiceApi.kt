/*
 * Sends event JSON to the configured service: it builds the URL from the base URL plus an endpoint
 * path, adds API-key and JSON headers, and posts through the injected HTTP client. URL errors and
 * unexpected status codes both surface as HttpApiException.
 */
package com.landavik.digitax.core.api.digitax.backend

import java.net.URI
import java.net.URL

/**
 * API client for Digitax
 */
public class DigitaxServiceApi(
    private val digitaxApiConfig: DigitaxApiConfig,
    private val httpClient: DigitaxHTTPClient = DigitaxHTTPClient(),
) {
    /**
     * Creates a URL from the given endpoint
     */
    private fun fromEndpoint(endpoint: String): URL {
        return try {
            // Joins by plain concatenation, so any trailing slash on the base URL is kept as is.
            URI(digitaxApiConfig.digitaxServiceApiUrl + endpoint).toURL()
        } catch (e: Exception) {
            throw HttpApiException("Failed to create URL from endpoint: ${digitaxApiConfig.digitaxServiceApiUrl + endpoint}", e)
        }
    }

    /**
     * Standard headers for API requests
     */
    private fun endpointHeader(additionalHeader: Map<String, String> = mapOf()): Map<String, String> {
        // The right-hand map wins on duplicate keys, so callers cannot override the API key or
        // content type.
        return additionalHeader + mapOf(
            "x-api-key" to digitaxApiConfig.apiKey,
            "Content-Type" to "application/json"
        )
    }

    /**
     * Sends an event to the Digitax API
     */
    @Throws(HttpApiException::class)
    public suspend fun sendEvent(eventRecordJson: ByteArray) {
        postJson("/api/events", eventRecordJson)
    }
    
    /**
     * Posts JSON data to the specified endpoint
     */
    @Throws(HttpApiException::class)
    private suspend fun postJson(endpoint: String, endpointData: ByteArray) {
        val dstURL = fromEndpoint(endpoint)
        val res = httpClient.postJSONData(dstURL, endpointHeader(), endpointData, true)
        // Only 200 and 201 count as success; any other code, even another 2xx, throws with the
        // response body.
        if (res.code == 200 || res.code == 201) return
        throw HttpApiException("Failed to postJson with response: ${res.code} ${res.contentString}")
    }
}
