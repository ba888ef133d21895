package com.landavik.digitax.core.api.digitax.backend

/**
 * Configuration interface for Digitax API
 */
interface DigitaxApiConfig {
    val clientName: String
    /**
     * Joined verbatim with paths like "/api/events", so omit a trailing slash.
     */
    val digitaxServiceApiUrl: String
    val apiKey: String
    val taximeterShiftApiUrl: String
}
