/*
 * Declares the payment configuration manager's contract. Callers read the current State through
 * `state` and push events through `action`. The sealed State tracks the configuration lifecycle
 * for a UserConfig, from Offline or NoConfiguration through Loading and WaitingForRetry to
 * HasConfiguration. The sealed Action carries four kinds of event: connectivity changes, user
 * login and logout, fetch results, and per-reader tipping changes. The companion `create` builds
 * the implementation and gives it a new response parser.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform

import java.io.File

interface PaymentConfigurationManager {

    val state: com.torlatro.sdk.commons.state.State<State>

    fun action(action: Action)

    sealed class State {

        object Offline : State() {
            override fun toString() = "Offline"
        }

        // The internal constructor and internal `user` limit creating this state, and reading its
        // user, to this module.
        class WaitingForNetwork internal constructor(
            internal val user: UserConfig
        ) : State() {
            /**
             * The state strings for users print only the UUID and userInfoHash, so logs identify
             * the user without printing the whole UserConfig.
             */
            override fun toString() = "WaitingForNetwork(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        object NoConfiguration : State() {
            override fun toString() = "NoConfiguration"
        }

        class Loading(
            val user: UserConfig
        ) : State() {
            override fun toString() = "Loading(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        class WaitingForRetry(
            val user: UserConfig
        ) : State() {
            override fun toString() = "WaitingForRetry(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        // `readerModel` defaults to null and `isUpdatedByApi` to false, so constructors may omit
        // them. `isOffline` is readable only inside the module.
        class HasConfiguration internal constructor(
            val user: UserConfig,
            val configuration: PaymentConfiguration,
            internal val isOffline: Boolean,
            val readerModel: ReaderModel? = null,
            val isUpdatedByApi: Boolean = false
        ) : State() {
            override fun toString() = "HasConfiguration(user = (${user.userInfo.userUUID}, ${user.userInfoHash}), offline = $isOffline)"
        }
    }

    sealed class Action {
        object IsOnline : Action() {
            override fun toString() = "IsOnline"
        }

        object IsOffline : Action() {
            override fun toString() = "IsOffline"
        }

        class Retry internal constructor(val user: UserConfig) : Action() {
            /**
             * Unlike the other user-carrying actions, Retry prints no user details.
             */
            override fun toString() = "Retry"
        }

        class UserUpdate internal constructor(val user: UserConfig) : Action() {
            override fun toString() = "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        object UserLogout : Action() {
            override fun toString() = "UserLogout"
        }

        class RequestFailed internal constructor(val user: UserConfig) : Action() {
            override fun toString() = "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * Pairs the fetched configuration with the user it was requested for, so the result stays
         * tied to that user.
         */
        class ConfigData internal constructor(val user: UserConfig, val data: PaymentConfiguration) : Action() {
            override fun toString() = "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * The tipping actions are data classes, so they compare by value: two EnableTipping
         * actions for the same ReaderModel are equal. The classes above compare by identity.
         */
        data class EnableTipping(val readerModel: ReaderModel) : Action()
        object EnableRefundTipping : Action()
        data class DisableTipping(val readerModel: ReaderModel) : Action()
        object DisableRefundTipping : Action()
        data class SelectSettingsTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType) : Action()
        /**
         * The style is nullable here, while SelectSettingsTippingStyle requires a non-null
         * GratuityRequestType.
         */
        data class SelectApiTippingStyle(val readerModel: ReaderModel, val style: GratuityRequestType?) : Action()
        /**
         * Percentages are passed as a plain List<Int> for the given reader model.
         */
        data class UpdateTippingPresets(val readerModel: ReaderModel, val percentages: List<Int>) : Action()
    }

    companion object {
        /**
         * Each call makes a separate implementation with its own parser from
         * PaymentConfigurationResponseParser.create(). The analytics reporter is passed on under
         * the name `reporter`.
         */
        internal fun create(
            appInfo: AppInfo,
            platform: Platform,
            cacheFile: File,
            networkModule: NetworkModule,
            profile: com.torlatro.sdk.commons.state.State<UserConfig>,
            storage: TippingSettingsStorage,
            paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter,
            debugger: PaymentConfigurationDebugger
        ): PaymentConfigurationManager =
            PaymentConfigurationManagerImpl(
                appInfo = appInfo,
                platform = platform,
                cacheFile = cacheFile,
                networkModule = networkModule,
                profile = profile,
                storage = storage,
                parser = PaymentConfigurationResponseParser.create(),
                reporter = paymentConfigurationAnalyticsReporter,
                debugger = debugger
            )
    }
}
