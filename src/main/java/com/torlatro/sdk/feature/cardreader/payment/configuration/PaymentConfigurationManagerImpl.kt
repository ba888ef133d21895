/*
 * Keeps the card-payment configuration for the signed-in user and moves it through a state machine
 * with offline, waiting, loading, retry and configured states. Connectivity changes and profile
 * updates become actions, which action posts onto the events loop. There reduce picks the next
 * state by the current state's type, and the state's mutate hook runs the side effects: loading,
 * retry scheduling, cache writes and tipping-setting persistence. Loading tries a versioned cache
 * file bound to the user's UUID and info hash first. If that fails, it sends a backend request
 * whose ResponseCallback posts ConfigData or RequestFailed back into the same machine.
 */
package com.torlatro.sdk.feature.cardreader.payment.configuration

import com.torlatro.android.entities.UserConfig
import com.torlatro.android.entities.UserInfo
import com.torlatro.sdk.commons.network.NetworkClient
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.network.Service
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.thread.asDispatcher
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.network.Connection
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.feature.cardreader.payment.PaymentConfigurationDebugger
import com.torlatro.sdk.feature.cardreader.payment.toPaymentMethodConfiguration
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.Action
import com.torlatro.sdk.feature.cardreader.payment.configuration.PaymentConfigurationManager.State
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.tipping.core.GratuityRequestType
import com.torlatro.sdk.meta.AppInfo
import com.torlatro.sdk.meta.Platform
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.Currency
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Takes the cache file, network, storage, parser and debugger it works through, plus a profile
 * state that is observed for user changes; the loop defaults to the shared background loop.
 */
internal class PaymentConfigurationManagerImpl(
    private val appInfo: AppInfo,
    private val platform: Platform,
    private val cacheFile: File,
    private val networkModule: NetworkModule,
    profile: com.torlatro.sdk.commons.state.State<UserConfig?>,
    private val storage: TippingSettingsStorage,
    private val parser: PaymentConfigurationResponseParser,
    private val loop: EventsLoop = EventsLoop.background,
    private val reporter: PaymentConfigurationAnalyticsReporter,
    private val debugger: PaymentConfigurationDebugger
) : PaymentConfigurationManager {

    /**
     * The scope runs on the same loop that action posts to, so connectivity collection and state
     * reduction share one thread of execution.
     */
    private var scope = TorlatroScope.scope("PaymentConfigurationManager", dispatcher = loop.asDispatcher())

    /**
     * Starts Offline; the callback passes each old/new pair to mutate, which is where every side
     * effect of a transition happens.
     */
    override val state: MutableState<State> =
        MutableState.create(State.Offline) { old, new -> mutate(old, new) }

    /**
     * A null profile means the user signed out and maps to UserLogout; any non-null config is sent
     * as UserUpdate, even if nothing in it changed, and the reducers filter out repeats.
     */
    private val profileObserver = object : StateObserver<UserConfig?> {
        override fun onNext(config: UserConfig?) {
            if (config == null) action(Action.UserLogout) else action(Action.UserUpdate(config))
        }
    }

    private var job: Job? = null

    init {
        job?.cancel()
        // Any connection value other than Disconnected counts as online.
        job = networkModule.connected.onEach {
            if (it == Connection.Disconnected) action(Action.IsOffline) else action(Action.IsOnline)
        }.launchIn(scope)

        // Profile callbacks are delivered on the loop as well.
        profile.addObserver(profileObserver, loop)
    }

    /**
     * Two configs count as different users when either the UUID or the info hash differs, so the
     * same UUID with a new hash still forces a reload.
     */
    private fun isUserDataChanged(current: UserConfig, config: UserConfig): Boolean {
        return current.userInfo.userUUID != config.userInfo.userUUID ||
                current.userInfoHash != config.userInfoHash
    }

    /**
     * A live cache entry is posted straight back as ConfigData with no request. Otherwise the
     * request body is built from the app and platform info and sent to cardpayment/getconfig. The
     * callback is bound to this exact user instance.
     */
    private fun loadPaymentConfig(user: UserConfig): Unit = with(user) {
        val configuration = restoreCache(user)
        if (configuration != null) {
            action(Action.ConfigData(user, configuration))
        } else {
            val body = PaymentConfigurationRequest.create(appInfo, platform.info).build().also {
                Log.paymentConfiguration.d("App -> Backend $it")
            }

            networkModule.createNetworkClient(Service.CardPayment, Scope.Payment)
                .request("cardpayment/getconfig", body, ResponseCallback(user, parser, storage, this@PaymentConfigurationManagerImpl::action, debugger))
        }
    }

    /**
     * Without a known user, IsOnline goes to NoConfiguration. A UserUpdate while offline is parked
     * in WaitingForNetwork until the connection returns.
     */
    private fun reduce(current: State.Offline, action: Action): State =
        when (action) {
            is Action.IsOnline -> State.NoConfiguration
            is Action.IsOffline -> current
            is Action.Retry -> current
            is Action.RequestFailed -> current
            is Action.UserLogout -> current
            is Action.UserUpdate -> State.WaitingForNetwork(action.user)

            is Action.ConfigData,
            is Action.EnableTipping,
            is Action.EnableRefundTipping,
            is Action.DisableTipping,
            is Action.DisableRefundTipping,
            is Action.UpdateTippingPresets,
            is Action.SelectSettingsTippingStyle,
            is Action.SelectApiTippingStyle -> current
        }

    /**
     * Reads the fields in the order saveCache writes them and gives up at the first mismatch:
     * format version, age, debug override, UUID, then info hash. A missing file or any IOException
     * also yields null, which makes loadPaymentConfig go to the network.
     */
    private fun restoreCache(user: UserConfig): PaymentConfiguration? {
        try {
            return if (!cacheFile.exists()) null else
                DataInputStream(cacheFile.inputStream()).use { input ->
                    if (input.readInt() != CACHE_VERSION) return@use null

                    val now = platform.clock.currentWallTime
                    // The entry expires only when now minus the stored write time exceeds
                    // CACHE_TTL; an age exactly equal to it is still accepted.
                    if (now - input.readLong() > CACHE_TTL) return@use null

                    // A debug response override bypasses the cache
                    val debugPaymentConfig = debugger.paymentConfigurationResponse()
                    if (!debugPaymentConfig.isNullOrEmpty()) return@use null

                    // An entry written for another user, or for the same user before the profile
                    // hash changed, is ignored.
                    if (input.readUTF() != user.userInfo.userUUID) return@use null
                    if (input.readUTF() != user.userInfoHash) return@use null
                    // Deserialization continues from the stream position right after the header
                    // fields read above.
                    PaymentConfiguration.deserialize(input, user.userInfo, storage)
                }
        } catch (e: IOException) {
            Log.paymentConfiguration.e("Error while restoring cache", e)
            return null
        }
    }

    /**
     * The field order here (format CACHE_VERSION, wall time, user UUID, user info hash, then the
     * configuration) must match restoreCache exactly. Changing the layout means changing
     * CACHE_VERSION, so that older files are dropped rather than misread.
     */
    private fun saveCache(user: UserConfig, config: PaymentConfiguration) {
        try {
            // The output stream truncates an existing file, so every save replaces the whole cache
            // with a single entry.
            if (!cacheFile.exists()) cacheFile.createNewFile()
            DataOutputStream(cacheFile.outputStream()).use { out ->
                out.writeInt(CACHE_VERSION)
                out.writeLong(platform.clock.currentWallTime)
                out.writeUTF(user.userInfo.userUUID)
                out.writeUTF(user.userInfoHash)
                config.serialize(out)
            }
        } catch (e: IOException) {
            Log.paymentConfiguration.e("Error while saving cache", e)
        }
    }

    /**
     * Callers on any thread (network callbacks, observers, scheduled retries) go through the loop,
     * so reductions and the mutate side effects they trigger happen one at a time on the loop
     * rather than on the caller's thread.
     */
    override fun action(action: Action) {
        loop.post {
            // The reducer returns the current instance for actions a state ignores, and that
            // instance is stored back as the new state.
            state.update { current ->
                val state = reduce(current, action)
                Log.paymentConfiguration.d("State: $current -> $state. Action: $action")
                state
            }
        }
    }

    /**
     * Runs side effects based on the state being entered, comparing against the state being left
     * so that repeated states do not repeat their work.
     */
    internal fun mutate(old: State, newState: State) {
        when (newState) {

            is State.Loading -> if (old is State.Loading) {
                // Loading(A) followed by Loading(A) with the same UUID and hash starts no second
                // request; if the hash changes, the configuration is reloaded for the new user
                // data.
                if (old.user.userInfo.userUUID != newState.user.userInfo.userUUID || old.user.userInfoHash != newState.user.userInfoHash) {
                    loadPaymentConfig(newState.user)
                }
            } else {
                loadPaymentConfig(newState.user)
            }

            is State.WaitingForRetry -> if (old !is State.WaitingForRetry) {
                // The retry is scheduled only when entering WaitingForRetry, once per failure
                // episode. It fires after REQUEST_RETRY_INTERVAL_SEC seconds and carries the user
                // so the reducer can drop it if the user has changed.
                loop.schedule(
                    "PaymentConfigurationManager::Action::Retry",
                    REQUEST_RETRY_INTERVAL_SEC,
                    TimeUnit.SECONDS
                ) {
                    action(Action.Retry(newState.user))
                }
            }

            is State.HasConfiguration -> if (old !is State.HasConfiguration) {
                // Saved only when the cache holds no live entry for this user, as after a network or
                // debug response: rewriting an entry restored from it would renew its TTL each time.
                if (restoreCache(newState.user) == null) saveCache(newState.user, newState.configuration)
            } else if (!newState.isUpdatedByApi) {
                // Persist the tipping settings that changed for the current reader
                val newGratuity = newState.configuration.gratuityConfigs.firstOrNull { it?.readerModel == newState.readerModel }
                // Both old and new gratuity are looked up by the new state's reader model, so only
                // that reader's settings are compared.
                val oldGratuity = old.configuration.gratuityConfigs.firstOrNull { it?.readerModel == newState.readerModel }

                // The enabled flag is written when the reader had no gratuity before or the flag
                // flipped.
                if (newGratuity != null && (oldGratuity == null || oldGratuity.isEnabled != newGratuity.isEnabled) && newState.readerModel != null) {
                    storage.setTippingEnabled(newState.readerModel, newState.user.userInfo.userUUID, newGratuity.isEnabled)
                }

                // Styles are compared by hexCode. The 1/2/3 codes match the ones toConfig reads
                // back when resolving the style.
                if (newGratuity != null && oldGratuity?.settingStyle?.hexCode != newGratuity.settingStyle.hexCode && newState.readerModel != null) {
                    storage.setTippingStyle(newState.readerModel, newState.user.userInfo.userUUID, when (newGratuity.settingStyle) {
                        is GratuityRequestType.Extra -> 1
                        is GratuityRequestType.Total -> 2
                        is GratuityRequestType.Percent -> 3
                    })
                }

                // Percentages are stored only when the new style is Percent and differs from the
                // old style by equality, so edited presets inside Percent are saved too.
                if (newGratuity != null && newGratuity.settingStyle is GratuityRequestType.Percent &&
                    oldGratuity?.settingStyle != newGratuity.settingStyle && newState.readerModel != null
                ) {
                    storage.setTippingPercentages(newState.readerModel, newState.user.userInfo.userUUID, newGratuity.settingStyle.options)
                }

                // Refund tipping is treated as one per-user flag: it is on if any reader's
                // gratuity has it on, and it is written without a reader model.
                val newRefundEnabled = newState.configuration.gratuityConfigs.any { it != null && it.isRefundEnabled }
                val oldRefundEnabled = old.configuration.gratuityConfigs.any { it != null && it.isRefundEnabled }
                if (newRefundEnabled != oldRefundEnabled) {
                    storage.setRefundTippingEnabled(newState.user.userInfo.userUUID, newRefundEnabled)
                }

                // Analytics are reported only when the new state names a reader model.
                newState.readerModel?.let { reporter.report(it, old, newState) }
            }
            else -> Unit
        }
    }

    /**
     * Dispatches on the state's type. Each overload handles every Action, so adding an Action
     * requires a branch in all six.
     */
    internal fun reduce(current: State, action: Action): State = when (current) {
        is State.Offline -> reduce(current, action)
        is State.WaitingForRetry -> reduce(current, action)
        is State.NoConfiguration -> reduce(current, action)
        is State.WaitingForNetwork -> reduce(current, action)
        is State.Loading -> reduce(current, action)
        is State.HasConfiguration -> reduce(current, action)
    }

    /**
     * Online with no user: a UserUpdate starts loading immediately, and losing the connection goes
     * back to Offline.
     */
    private fun reduce(current: State.NoConfiguration, action: Action): State = when (action) {
        is Action.IsOnline -> current
        is Action.IsOffline -> State.Offline
        is Action.Retry -> current
        is Action.RequestFailed -> current
        is Action.UserLogout -> current
        is Action.UserUpdate -> State.Loading(action.user)

        is Action.ConfigData,
        is Action.EnableTipping,
        is Action.EnableRefundTipping,
        is Action.DisableTipping,
        is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets,
        is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle -> current
    }

    /**
     * Coming back online or a user change skips the remaining retry delay and reloads at once.
     * Going offline keeps the user in WaitingForNetwork.
     */
    private fun reduce(current: State.WaitingForRetry, action: Action): State = when (action) {
        is Action.IsOnline -> State.Loading(current.user)
        is Action.IsOffline -> State.WaitingForNetwork(current.user)
        is Action.Retry -> {
            // For example, if user A signs out and user B signs in before A's scheduled Retry
            // fires, the UUIDs differ and that retry is dropped.
            if (action.user.userInfo.userUUID == current.user.userInfo.userUUID)
                State.Loading(current.user) else current
        }
        is Action.RequestFailed -> current
        is Action.UserLogout -> State.NoConfiguration
        is Action.UserUpdate -> State.Loading(action.user)

        is Action.ConfigData,
        is Action.EnableTipping,
        is Action.EnableRefundTipping,
        is Action.DisableTipping,
        is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets,
        is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle -> current
    }

    /**
     * Holds the user until IsOnline moves to Loading. Logging out here returns to Offline, because
     * the connection is still down.
     */
    private fun reduce(current: State.WaitingForNetwork, action: Action): State = when (action) {
        is Action.IsOnline ->
            State.Loading(current.user)
        is Action.IsOffline -> current
        is Action.Retry -> current
        is Action.RequestFailed -> current
        is Action.UserLogout -> State.Offline
        is Action.UserUpdate -> {
            // A new UUID or info hash replaces the waiting user.
            if (isUserDataChanged(current.user, action.user)) {
                State.WaitingForNetwork(action.user)
            } else current
        }

        is Action.ConfigData,
        is Action.EnableTipping,
        is Action.EnableRefundTipping,
        is Action.DisableTipping,
        is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets,
        is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle -> current
    }

    /**
     * Only this state accepts ConfigData, and only when it belongs to the user being loaded.
     */
    private fun reduce(
        current: State.Loading,
        action: Action
    ): State = when (action) {
        is Action.IsOnline -> current
        is Action.IsOffline -> State.WaitingForNetwork(current.user)
        is Action.Retry -> current
        is Action.RequestFailed -> {
            // Uses identity, not equality: only a failure from the callback created for this exact
            // UserConfig instance moves to WaitingForRetry, so a late failure from an earlier
            // request is ignored.
            if (current.user === action.user) {
                State.WaitingForRetry(current.user)
            } else current
        }
        is Action.UserLogout -> State.NoConfiguration
        is Action.UserUpdate -> {
            // Same UUID and hash keeps the in-flight request; changed data enters a new Loading,
            // and mutate then sends a fresh request.
            if (isUserDataChanged(current.user, action.user)) {
                State.Loading(action.user)
            } else current
        }
        is Action.ConfigData ->
            if (isUserDataChanged(current.user, action.user)) current
            else State.HasConfiguration(current.user, action.data, false)

        is Action.EnableTipping,
        is Action.EnableRefundTipping,
        is Action.DisableTipping,
        is Action.DisableRefundTipping,
        is Action.UpdateTippingPresets,
        is Action.SelectSettingsTippingStyle,
        is Action.SelectApiTippingStyle -> current
    }

    /**
     * Connectivity only flips isOffline and keeps the configuration. A changed user reloads at
     * once if online, or waits for the network if offline. Tipping actions produce an updated
     * configuration. The refund actions keep the current reader model, while the others take the
     * action's reader model. Only SelectApiTippingStyle sets isUpdatedByApi, which makes mutate
     * skip persisting tipping settings.
     */
    private fun reduce(current: State.HasConfiguration, action: Action): State = when (action) {
        is Action.IsOnline -> if (current.isOffline) {
            State.HasConfiguration(current.user, current.configuration, false)
        } else current
        is Action.IsOffline -> if (current.isOffline) current else {
            State.HasConfiguration(current.user, current.configuration, true)
        }
        is Action.Retry -> current
        is Action.RequestFailed -> current
        is Action.UserLogout -> if (current.isOffline) State.Offline else State.NoConfiguration
        is Action.UserUpdate -> if (!isUserDataChanged(current.user, action.user)) current else {
            // When offline, a changed user cannot load yet, so it waits for the network.
            if (current.isOffline) {
                State.WaitingForNetwork(action.user)
            } else {
                State.Loading(action.user)
            }
        }
        is Action.ConfigData ->
            current

        is Action.EnableTipping ->
            State.HasConfiguration(
                current.user,
                current.configuration.enableTipping(action.readerModel),
                current.isOffline,
                action.readerModel
            )

        is Action.EnableRefundTipping ->
            State.HasConfiguration(
                current.user,
                current.configuration.enableRefundTipping(),
                current.isOffline,
                current.readerModel
            )

        is Action.DisableTipping ->
            State.HasConfiguration(
                current.user,
                current.configuration.disableTipping(action.readerModel),
                current.isOffline,
                action.readerModel
            )

        is Action.DisableRefundTipping ->
            State.HasConfiguration(
                current.user,
                current.configuration.disableRefundTipping(),
                current.isOffline,
                current.readerModel
            )

        is Action.UpdateTippingPresets ->
            State.HasConfiguration(
                current.user,
                current.configuration.updateTippingPresets(
                    action.readerModel,
                    action.percentages
                ),
                current.isOffline,
                action.readerModel
            )

        is Action.SelectSettingsTippingStyle ->
            State.HasConfiguration(
                current.user,
                current.configuration.selectSettingsTippingStyle(
                    action.readerModel,
                    action.style
                ),
                current.isOffline,
                action.readerModel
            )

        is Action.SelectApiTippingStyle ->
            State.HasConfiguration(
                current.user,
                current.configuration.selectApiTippingStyle(
                    action.readerModel,
                    action.style
                ),
                current.isOffline,
                action.readerModel,
                isUpdatedByApi = true
            )
    }

    /**
     * Turns one backend response into a PaymentConfiguration for the user it was created with.
     * Every failure path posts RequestFailed with that same instance, which is what the Loading
     * reducer's identity check needs.
     */
    class ResponseCallback(
        private val user: UserConfig,
        private val parser: PaymentConfigurationResponseParser,
        private val tippingSettingsStorage: TippingSettingsStorage,
        private val action: (Action) -> Unit,
        private val debugger: PaymentConfigurationDebugger
    ) : NetworkClient.Callback {

        /**
         * Returns the first available style whose name matches, or null when none does or the name
         * is null.
         */
        private fun toGratuityStyle(
            styleName: String?,
            availableStyles: List<PaymentConfigurationResponse.GratuityStyle>
        ) = availableStyles.firstOrNull { it.style == styleName }

        /**
         * Percent presets are read from storage, with the backend defaults passed as the fallback
         * argument. An unrecognised style name gives null.
         */
        private fun toGratuityRequestType(
            gratuityStyle: PaymentConfigurationResponse.GratuityStyle,
            readerModel: ReaderModel,
            user: UserInfo
        ): GratuityRequestType?  {
            return when (gratuityStyle.style) {
                "EXTRA_AMOUNT" -> GratuityRequestType.Extra(gratuityStyle.minimumVersion)
                "TOTAL_AMOUNT" -> GratuityRequestType.Total(gratuityStyle.minimumVersion)
                "PERCENTAGE" -> GratuityRequestType.Percent(
                    tippingSettingsStorage.getTippingPercentages(
                        readerModel,
                        user.userUUID,
                        gratuityStyle.defaultPercentages
                    ),
                    gratuityStyle.minimumVersion
                )
                else -> null
            }
        }

        /**
         * Builds the list of offered styles without reading storage. Percent falls back to 15, 20
         * and 25 when the backend sends no defaults.
         */
        private fun mapToGratuityRequestType(gratuityStyle: PaymentConfigurationResponse.GratuityStyle): GratuityRequestType?  {
            return when (gratuityStyle.style) {
                "EXTRA_AMOUNT" -> GratuityRequestType.Extra(gratuityStyle.minimumVersion)
                "TOTAL_AMOUNT" -> GratuityRequestType.Total(gratuityStyle.minimumVersion)
                "PERCENTAGE" -> GratuityRequestType.Percent(
                    gratuityStyle.defaultPercentages ?: listOf(15, 20, 25),
                    gratuityStyle.minimumVersion
                )
                else -> null
            }
        }

        /**
         * Returns null when the reader has no gratuity configuration, the chosen style cannot be
         * resolved, or any offered style is unrecognised.
         */
        private fun toConfig(
            readerPaymentConfiguration: PaymentConfigurationResponse.ReaderPaymentConfiguration?,
            readerModel: ReaderModel,
            user: UserInfo
        ): PaymentConfiguration.Gratuity? {
            // Stored style codes follow this mapping: 1 = extra amount, 2 = total amount, 3 =
            // percentage. Any other stored value falls through to the backend.
            val gratuityConfig =
                readerPaymentConfiguration?.gratuityConfiguration ?: return null
            // Stored style codes: 1 = extra amount, 2 = total amount, 3 = percentage
            val styleByPreferences = tippingSettingsStorage.getTippingStyle(
                readerModel, user.userUUID
            ).let {
                when (it) {
                    1 -> "EXTRA_AMOUNT"
                    2 -> "TOTAL_AMOUNT"
                    3 -> "PERCENTAGE"
                    else -> null
                }
            }

            // Precedence is the stored preference, then the first offered style, then the
            // backend's own style. With stored code 3 the name is PERCENTAGE. With nothing stored
            // and availableStyles starting with EXTRA_AMOUNT, that is chosen.
            val styleName = styleByPreferences
                ?: gratuityConfig.availableStyles.firstOrNull()?.style
                ?: gratuityConfig.style

            // The chosen name must be among availableStyles. If that list is empty, even the
            // backend's own style fails the lookup and the reader gets no gratuity.
            val backendSettingsStyle =
                toGratuityStyle(styleName, gratuityConfig.availableStyles) ?: return null
            val settingsStyle = toGratuityRequestType(backendSettingsStyle, readerModel, user)
                ?: return null
            // Writes the resolved style back so the stored preference matches what was picked.
            tippingSettingsStorage.setTippingStyle(readerModel, user.userUUID, when (settingsStyle) {
                is GratuityRequestType.Extra -> 1
                is GratuityRequestType.Total -> 2
                is GratuityRequestType.Percent -> 3
            })
            // maxPercentage uses the user's value when it parses as an integer, otherwise 25.
            return PaymentConfiguration.Gratuity(
                readerModel,
                settingStyle = settingsStyle,
                customPercentages = tippingSettingsStorage.getCustomPercentages(
                    readerModel,
                    user.userUUID
                ),
                availableStyles = gratuityConfig.availableStyles.map {
                    // This return leaves toConfig, not just the lambda, because map is inline; one
                    // unknown style drops the whole gratuity config.
                    mapToGratuityRequestType(it) ?: return null
                },
                isAvailable = gratuityConfig.isGratuityAvailable,
                isEnabled = tippingSettingsStorage.isTippingEnabled(readerModel, user.userUUID),
                isRefundAvailable = "isRefundTippingEnabled" in user.betaFeatures,
                isRefundEnabled = tippingSettingsStorage.isRefundTippingEnabled(user.userUUID),
                maxPercentage = (user.gratuityAmountMaxPercentage?.toIntOrNull() ?: 25),
                allowCents = gratuityConfig.currencyExponent != "02"
            )
        }

        /**
         * A transport-level failure is treated the same as a bad response.
         */
        override fun onFailure(e: IOException) {
            Log.paymentConfiguration.e("Request failed", e)
            action(Action.RequestFailed(user))
        }

        override fun onResponse(response: NetworkClient.Response) {
            try {
                // A non-success HTTP status fails without reading the body.
                if (!response.isSuccessful()) {
                    Log.paymentConfiguration.d("App <- Backend http code: ${response.code}")
                    action(Action.RequestFailed(user))
                } else {
                    val debugResponse = debugger.paymentConfigurationResponse()
                    val body = response.body()
                    // A non-blank debug response replaces the real body. A null result fails the
                    // request and stops here.
                    val responseString = (if (debugResponse.isNullOrBlank()) body else debugResponse).also {
                        Log.paymentConfiguration.d("App <- Backend $it")
                    } ?: run {
                        action(Action.RequestFailed(user))
                        return
                    }
                    val parsedResponse = parser.parse(responseString)
                    // Any parsed code other than 200 fails. Codes from 500 to 599 also invalidate
                    // the URL, so 503 does both while 404 only fails.
                    if (parsedResponse.code != 200) {
                        action(Action.RequestFailed(user))
                        if (parsedResponse.code in 500..599) response.invalidateUrl()
                    } else {
                        // gratuityConfigs has one entry per reader in the response. An entry is
                        // null where toConfig could not build one, which is why lookups elsewhere
                        // use a null-safe readerModel.
                        val configuration = PaymentConfiguration(
                            currency = Currency.getInstance(user.userInfo.currency.name),
                            configs = user.transactionConfig.toPaymentMethodConfiguration(),
                            accountTypeSelectionEnabled = parsedResponse.accountTypeSelectionEnabled,
                            installmentConfig = parsedResponse.installments?.toConfig(),
                            gratuityConfigs = parsedResponse.readersPaymentConfiguration.map {
                                toConfig(it.value, it.key, user.userInfo)
                            },
                        )
                        action(Action.ConfigData(user, configuration))
                    }
                }
            } catch (e: IOException) {
                // A read or parse IOException is reported as an ordinary request failure, which
                // leads to a scheduled retry.
                Log.paymentConfiguration.e("Response processing failed", e)
                action(Action.RequestFailed(user))
            }
        }

        /**
         * Converts the minimum installment amount to Long and keeps the options as given.
         */
        private fun PaymentConfigurationResponse.InstallmentsConfiguration.toConfig() =
            PaymentConfiguration.Installments(minAmount.toLong(), options)
    }
}
