/*
 * Exposes one of three endpoint configurations through the DigitaxApiConfig interface, chosen by
 * the mutable selected field. Production and development share the client name but take separate
 * keys. The custom configuration is public so its values can be edited. Every interface getter
 * reads through currentConfig, so changing selected switches all four values together at the next
 * read.
 */
package com.landavik.digitax.core.api.digitax.backend

import com.landavik.digitax.core.DigitaxApiEnvironment

class SelectableDigitaxApiConfig(
    clientName: String = "",
    prodApiKey: String = "",
    devApiKey: String = "client-token",
    isDevelopmentBuild: Boolean = true
) : DigitaxApiConfig {
    private val productionConfig: DigitaxApiConfig = MutableDigitaxApiConfig(
        taximeterShiftApiUrl = "https://api.taxiservice.example/taximeter-shift",
        digitaxServiceApiUrl = "https://api.taxiservice.example/digitax-service-api",
        clientName = clientName,
        apiKey = prodApiKey
    ).asDigitaxApiConfig()

    private val developmentConfig: DigitaxApiConfig = MutableDigitaxApiConfig(
        taximeterShiftApiUrl = "https://testapi.taxiservice.example/taximeter-shift",
        digitaxServiceApiUrl = "https://testapi.taxiservice.example/digitax-service-api",
        clientName = clientName,
        apiKey = devApiKey
    ).asDigitaxApiConfig()

    /**
     * Public and mutable, unlike the other two configurations, and it uses the development key.
     */
    val customConfig: MutableDigitaxApiConfig = MutableDigitaxApiConfig(
        taximeterShiftApiUrl = "http://192.168.0.191:8060",
        digitaxServiceApiUrl = "http://192.168.0.191:8080/digitax-service-api",
        clientName = clientName,
        apiKey = devApiKey
    )

    /**
     * Starts as Dev for development builds and Prod otherwise; callers may reassign it at any
     * time.
     */
    var selected: DigitaxApiEnvironment = if (isDevelopmentBuild) {
        DigitaxApiEnvironment.Dev
    } else {
        DigitaxApiEnvironment.Prod
    }

    /**
     * Resolved on every access rather than cached, so a change of selection takes effect
     * immediately.
     */
    private val currentConfig: DigitaxApiConfig
        get() = when (selected) {
            DigitaxApiEnvironment.Prod -> productionConfig
            DigitaxApiEnvironment.Dev -> developmentConfig
            DigitaxApiEnvironment.Custom -> customConfig
        }

    override val taximeterShiftApiUrl: String
        get() = currentConfig.taximeterShiftApiUrl

    override val digitaxServiceApiUrl: String
        get() = currentConfig.digitaxServiceApiUrl

    override val clientName: String
        get() = currentConfig.clientName

    override val apiKey: String
        get() = currentConfig.apiKey
}
