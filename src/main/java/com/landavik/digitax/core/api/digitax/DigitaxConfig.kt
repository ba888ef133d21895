/*
 * Read-only endpoint settings; DigitaxConfig(...) calls the companion invoke, which returns a
 * MutableDigitaxConfig.
 */
package com.landavik.digitax.core.api.digitax

interface DigitaxConfig {
    val baseUrl: String
    val clientName: String
    val apiKey: String

    companion object {
        operator fun invoke(baseUrl: String, clientName: String, apiKey: String): DigitaxConfig = MutableDigitaxConfig(baseUrl, clientName, apiKey)
    }
}
