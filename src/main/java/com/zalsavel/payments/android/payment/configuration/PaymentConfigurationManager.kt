/*
 * Declares the public contract of the payment configuration state machine: callers observe `state`
 * and push inputs through `action`. `State` covers waiting for network, offline, no configuration,
 * loading, waiting for a retry, and holding a configuration. `Action` carries network changes,
 * user updates and logout, request results and retries, plus tipping setting changes. The
 * `toString` overrides that include a user print only its UUID and `userInfoHash`, not the whole
 * `UserConfig`. `create` builds `PaymentConfigurationManagerImpl` from the given collaborators and
 * supplies the JSON response parser itself.
 */
package com.zalsavel.payments.android.payment.configuration

import com.zalsavel.android.auth.model.UserConfig
import com.zalsavel.android.commons.network.Network
import com.zalsavel.android.commons.util.Platform
import com.zalsavel.android.tipping.core.GratuityRequestType
import com.zalsavel.payments.android.core.AppInfo
import java.io.File

interface PaymentConfigurationManager {

    /**
     * Observable current state; the fully qualified type avoids a clash with the nested `State`
     * class.
     */
    val state: com.zalsavel.android.commons.state.State<State>

    /**
     * Single entry point for every input; both network and user events and tipping setting changes
     * arrive here as `Action` values.
     */
    fun action(action: Action)


    sealed class State {
        // Holds the user whose configuration will be requested once the network becomes available.
        internal class WaitingForNetwork(internal val user: UserConfig) : State() {
            override fun toString(): String =
                "WaitingForNetwork(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        internal object Offline : State() {
            override fun toString(): String =
                "Offline"
        }

        internal object NoConfiguration : State() {
            override fun toString(): String =
                "NoConfiguration"
        }

        internal class Loading(val user: UserConfig) : State() {
            override fun toString(): String =
                "Loading(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        // Keeps the user so that a later `Retry` can be matched to the same account.
        internal class WaitingForRetry(val user: UserConfig) : State() {
            override fun toString(): String =
                "WaitingForRetry(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        // `isOffline` lets a configuration stay usable while the device is offline, with the state
        // recording that fact.
        internal class HasConfiguration(val user: UserConfig, val configuration: PaymentConfiguration, internal val isOffline: Boolean) : State() {
            override fun toString(): String =
                "HasConfiguration(user = (${user.userInfo.userUUID}, ${user.userInfoHash}), offline = $isOffline)"
        }
    }

    sealed class Action {
        internal object IsOnline : Action() {
            override fun toString(): String = "IsOnline"
        }

        internal class UserUpdate(val user: UserConfig) : Action() {
            override fun toString(): String = "UserUpdate(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        internal object UserLogout : Action() {
            override fun toString(): String = "UserLogout"
        }

        /**
         * Carries the user the failed request was made for, so a result can be tied to the account
         * that requested it.
         */
        internal class RequestFailed(val user: UserConfig) : Action() {
            override fun toString(): String = "RequestFailed(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * Only user identifiers are logged; the configuration payload is left out of `toString`.
         */
        internal class ConfigData(val user: UserConfig, val data: PaymentConfiguration) : Action() {
            override fun toString(): String = "ConfigData(user = (${user.userInfo.userUUID}, ${user.userInfoHash}))"
        }

        /**
         * Unlike the other user-bearing actions, `toString` here prints no user details.
         */
        internal class Retry(val user: UserConfig) : Action() {
            override fun toString(): String = "Retry"
        }

        internal object IsOffline : Action() {
            override fun toString(): String = "IsOffline"
        }

        /**
         * These tipping actions are public, while the network, user and request actions are
         * internal.
         */
        object EnableTipping : Action()

        object EnableRefundTipping : Action()

        object DisableTipping : Action()

        object DisableRefundTipping : Action()

        /**
         * `percentages` are whole-number percent values, stored per user through
         * `TippingSettingsStorage`.
         */
        data class UpdateTippingPresets(val percentages: List<Int>) : Action() {
            override fun toString(): String = "UpdateTippingPresets(percentages=$percentages)"
        }

        data class SelectTippingStyle(val style: GratuityRequestType) : Action() {
            override fun toString(): String = "SelectTippingStyle(style=$style)"
        }
    }

    companion object {
        /**
         * The parser is created here with `PaymentConfigurationResponseParser.create()` rather
         * than passed in, so callers supply only storage, network, cache and reporting pieces.
         */
        internal fun create(appInfo: AppInfo,
                   platform: Platform,
                   cacheFile: File,
                   network: Network,
                   profile: com.zalsavel.android.commons.state.State<UserConfig>,
                   tippingSettingsStorage: TippingSettingsStorage,
                   paymentConfigurationAnalyticsReporter: PaymentConfigurationAnalyticsReporter
        ): PaymentConfigurationManager {
            return PaymentConfigurationManagerImpl(
                appInfo = appInfo,
                platform = platform,
                cacheFile = cacheFile,
                network = network,
                profile = profile,
                tippingSettingsStorage = tippingSettingsStorage,
                responseParser = PaymentConfigurationResponseParser.create(),
                paymentConfigurationAnalyticsReporter = paymentConfigurationAnalyticsReporter
            )
        }
    }
}
