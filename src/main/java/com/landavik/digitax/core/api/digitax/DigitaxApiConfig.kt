/*
 * Exposes base URL, client name and API key; the companion invoke lets callers build one like a
 * constructor, returning MutableDigitaxApiConfig.
 */
package com.landavik.digitax.core.api.digitax

/**
 * Configuration for Digitax API
 */
interface DigitaxApiConfig {
    val baseUrl: String
    val clientName: String
    val apiKey: String

    companion object {
        operator fun invoke(baseUrl: String, clientName: String, apiKey: String): DigitaxApiConfig {
            return MutableDigitaxApiConfig(baseUrl, clientName, apiKey)
        }
    }
}
