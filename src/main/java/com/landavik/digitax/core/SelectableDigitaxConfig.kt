/*
 * Forwards each DigitaxConfig property to one of three stored configurations, chosen by the
 * mutable selected field; every read looks the choice up again, so changing selected or editing
 * customConfig takes effect on the next read.
 */
package com.landavik.digitax.core

import com.landavik.digitax.core.api.digitax.DigitaxConfig
import com.landavik.digitax.core.api.digitax.MutableDigitaxConfig

class SelectableDigitaxConfig(
    clientName: String = "",
    apiKey: String = "",
    isDevelopmentBuild: Boolean = true,
) : DigitaxConfig {
    private val productionConfig = DigitaxConfig(
        "https://api.taximeter.example/taximeter-shift",
        clientName,
        apiKey
    )
    private val developmentConfig = DigitaxConfig(
        "https://testapi.taximeter.example/taximeter-shift",
        clientName,
        "client-token"
    )

    val customConfig = MutableDigitaxConfig("http://192.168.0.6:8060", clientName, "client-token")

    private val configs = mapOf(
        ConfigType.Prod to productionConfig,
        ConfigType.Dev to developmentConfig,
        ConfigType.Custom to customConfig,
    )

    /**
     * Defaults to Dev when isDevelopmentBuild is true and Prod otherwise; Custom is used only
     * after it is assigned here.
     */
    var selected = when (isDevelopmentBuild) {
        true -> ConfigType.Dev
        false -> ConfigType.Prod
    }

    private val currentConfig: DigitaxConfig
        get() = configs[selected] ?: error("No such config")

    override val baseUrl: String
        get() = currentConfig.baseUrl
    override val clientName: String
        get() = currentConfig.clientName
    override val apiKey: String
        get() = currentConfig.apiKey

    enum class ConfigType {
        Prod, Dev, Custom
    }
}
