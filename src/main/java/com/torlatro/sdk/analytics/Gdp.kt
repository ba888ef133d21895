package com.torlatro.sdk.analytics

import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Product analytics events: where in the app (domain, subdomain, page) which action happened.
 */
object Gdp {

    class Event(
        val domain: String,
        val subdomain: String,
        val page: String,
        val action: String,
        val eventVariables: JSONObject,
    ) : Analytics.Event

    class Adapter private constructor(
        private val userModule: UserModule,
        private val appInfo: AppInfo,
    ) : Analytics.Adapter {

        override val name = "gdp"

        override fun toRecord(event: Analytics.Event): JSONObject? {
            if (event !is Event) return null
            return JSONObject()
                .put("domain", event.domain)
                .put("subdomain", event.subdomain)
                .put("page", event.page)
                .put("action", event.action)
                .put("eventVariables", event.eventVariables)
                .putOpt("userId", userModule.userID)
                .putOpt("organizationId", userModule.organizationUUID)
                .put("appId", appInfo.appId)
                .put("sdkVersion", appInfo.sdkVersion)
        }

        companion object {
            fun create(userModule: UserModule, appInfo: AppInfo): Analytics.Adapter = Adapter(userModule, appInfo)
        }
    }
}
