/*
 * Reports through analytics that the SDK activity ended when it was not meant to. create wraps the
 * given Analytics in an anonymous reporter that sends one event whose JSON holds the reason.
 */
package com.torlatro.sdk.ui

import com.torlatro.sdk.analytics.Analytics
import com.torlatro.sdk.analytics.Gdp
import org.json.JSONObject

internal interface TorlatroActivityReporter {

    fun reportUnexpectedActivityFinish(reason: String)

    companion object {
        fun create(analytics: Analytics): TorlatroActivityReporter = object : TorlatroActivityReporter {
            override fun reportUnexpectedActivityFinish(reason: String) {
                analytics.dispatch(
                    Gdp.Event("Payments", "SDK", "Background", "UnexpectedActivityFinish", JSONObject().put("reason", reason))
                )
            }
        }
    }
}
