package com.torlatro.sdk.analytics

import com.torlatro.sdk.core.user.UserModule
import com.torlatro.sdk.meta.AppInfo
import org.json.JSONObject

/**
 * Health events: how long an operation of some type took, and how it ended.
 */
object Herd {

    sealed class Type {
        abstract val name: String

        class Payment(val entryMode: String) : Type() {
            override val name = "Payment"
        }

        class PayPalQrc(val id: String) : Type() {
            override val name = "PayPalQrc"
        }
    }

    sealed class Result {
        object Success : Result()

        class Failure(val reason: String) : Result()
    }

    class Event(
        val type: Type,
        val start: Long,
        val end: Long,
        val result: Result,
    ) : Analytics.Event

    class Adapter private constructor(
        private val userModule: UserModule,
        private val appInfo: AppInfo,
    ) : Analytics.Adapter {

        override val name = "herd"

        override fun toRecord(event: Analytics.Event): JSONObject? {
            if (event !is Event) return null
            val type = event.type
            return JSONObject()
                .put("type", type.name)
                .putOpt("entryMode", (type as? Type.Payment)?.entryMode)
                .putOpt("id", (type as? Type.PayPalQrc)?.id)
                .put("durationMillis", event.end - event.start)
                .put("success", event.result is Result.Success)
                .putOpt("reason", (event.result as? Result.Failure)?.reason)
                .putOpt("organizationId", userModule.organizationUUID)
                .put("sdkVersion", appInfo.sdkVersion)
        }

        companion object {
            fun create(userModule: UserModule, appInfo: AppInfo): Analytics.Adapter = Adapter(userModule, appInfo)
        }
    }
}
