package com.torlatro.sdk

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONArray
import org.json.JSONObject

internal interface TorlatroSDkReporter {

    fun reportConfiguredFeatures(config: Configuration)

    companion object {
        fun create(analytics: Analytics): TorlatroSDkReporter = object : TorlatroSDkReporter {
            override fun reportConfiguredFeatures(config: Configuration) {
                analytics.dispatch(
                    Gdp.Event(
                        "Payments", "SDK", "Background", "Configured",
                        JSONObject()
                            .put("features", JSONArray(config.features.keys.toList()))
                            .put("devMode", config.isDevMode)
                            .put("sdkVersion", TorlatroSDKImpl.versionName),
                    )
                )
            }
        }
    }
}
