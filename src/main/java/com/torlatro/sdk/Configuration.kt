/*
 * Collects SDK settings: the context, auth and logging configs, optional device, external and
 * backend environment values, debug flags, and features keyed by ID. It can be filled by the auth
 * and logging builder blocks or all at once through build.
 */
package com.torlatro.sdk

import android.content.Context
import com.zalsavel.android.auth.BackendEnvironment
import com.torlatro.sdk.commons.util.ExternalConfig
import com.torlatro.sdk.features.FeatureConf
import com.torlatro.sdk.features.FeatureConfig

class Configuration internal constructor(internal val context: Context) {
    /**
     * Only auth() or build() set this, so reading it before either call throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var authConfig: AuthConfig
    internal var logging: LogConfig = LogConfig()
    internal var deviceId: String? = null

    internal var external: ExternalConfig? = null

    internal var environment: BackendEnvironment? = null

    fun addFeature(configuration: FeatureConfig) {
        // A feature whose ID is already present replaces the earlier entry, so the last one added
        // for an ID wins.
        features[configuration.ID] = configuration.create()
    }

    val features = mutableMapOf<String, FeatureConf>()

    /**
     * Each call starts from a fresh AuthConfig, so values from an earlier auth block are dropped,
     * not merged.
     */
    fun auth(init: AuthConfig.() -> Unit): AuthConfig {
        val config = AuthConfig()
        config.init()
        authConfig = config
        return config
    }

    fun logging(init: LogConfig.() -> Unit): LogConfig {
        val config = LogConfig()
        config.init()
        logging = config
        return config
    }

    internal var debug: Boolean = false

    var isDevMode: Boolean = false

    fun addFeature(feature: FeatureConf) {
        features[feature.ID] = feature
    }


    companion object {
        @JvmStatic
        fun build(context: Context, auth: AuthConfig, log: LogConfig): Configuration {
            val config = Configuration(context)
            config.authConfig = auth
            config.logging = log
            return config
        }
    }
}
