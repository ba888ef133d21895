/*
 * Forwards baseUrl, clientName and apiKey to one of three fixed configs, chosen by selected.
 * selected starts as Dev for development builds and as Prod otherwise. Only the production entry
 * receives the supplied apiKey.
 */
package com.landavik.digitax.core.api.digitax

import com.landavik.digitax.core.DigitaxApiEnvironment

class SelectableDigitaxApiConfig(
        clientName: String = "",
        apiKey: String = "",
        isDevelopmentBuild: Boolean = true
) : DigitaxApiConfig {

    private val productionConfig = DigitaxApiConfig("https://api.meter-service.example/taximeter-shift", clientName, apiKey)
    private val developmentConfig = DigitaxApiConfig("https://testapi.meter-service.example/taximeter-shift", clientName, "client-token")
    /**
     * Public and mutable, so edits to it show up on the next read while Custom is selected.
     */
    val customConfig = MutableDigitaxApiConfig("http://192.168.0.138:8060", clientName, "client-token")

    private val configs = mapOf(
            DigitaxApiEnvironment.Prod to productionConfig,
            DigitaxApiEnvironment.Dev to developmentConfig,
            DigitaxApiEnvironment.Custom to customConfig
    )

    var selected: DigitaxApiEnvironment = if (isDevelopmentBuild) DigitaxApiEnvironment.Dev else DigitaxApiEnvironment.Prod

    private val currentConfig: DigitaxApiConfig
        get() = configs[selected] ?: throw IllegalStateException("No such config")

    /**
     * Each read goes through currentConfig afresh, so changing selected between reads can mix
     * values from different environments.
     */
    override val baseUrl: String
        get() = currentConfig.baseUrl

    override val clientName: String
        get() = currentConfig.clientName

    override val apiKey: String
        get() = currentConfig.apiKey
}
