/*
 * Keeps the merchant's user config in step with the provider's auth state. After start, each auth
 * change arrives on the background loop. Logging in triggers a blocking fetch from the API
 * service. Logging out, or a failed fetch, clears the config. Every publish writes both the config
 * state and the public auth state. Nothing is observed before start or after stop.
 */
package com.torlatro.sdk.core.auth

import androidx.lifecycle.MutableLiveData
import com.zalsavel.android.auth.AuthState
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.user.shadow.USER_CONFIG_PATH
import com.torlatro.sdk.core.user.shadow.parseUserConfig
import com.torlatro.sdk.meta.AppInfo
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * User config of the token-provider path: loaded from the API service each time the provider's
 * tokens log the user in, and dropped when they log out.
 */
internal class TokenMerchantConfig(
    private val authModule: AuthModuleImpl,
    private val networkModule: NetworkModule,
    private val torlatroService: TorlatroService,
    private val appInfo: AppInfo,
    private val authState: MutableLiveData<User.AuthState>,
) : MerchantConfig {

    /**
     * Holds null while logged out or before the first load.
     */
    private val state = MutableState.create<UserConfig?>(null)

    /**
     * The nullable state is handed out as State<UserConfig>, so readers can still see null in it.
     */
    @Suppress("UNCHECKED_CAST")
    override val userConfigState: State<UserConfig>
        get() = state as State<UserConfig>

    /**
     * Runs on the background loop because start registers it there, so the blocking fetch never
     * runs on the caller's thread.
     */
    private val observer = StateObserver<AuthState> { auth ->
        when (auth) {
            AuthState.LOGGED_IN -> load()
            AuthState.LOGGED_OUT, AuthState.LOGGING_OUT -> publish(null)
            AuthState.LOGGING_IN -> authState.postValue(User.AuthState.LoggingIn)
            // Initializing changes nothing, and the state stays as it was.
            AuthState.INITIALIZING -> Unit
        }
    }

    override fun start() {
        authModule.authState.addObserver(observer, EventsLoop.background)
    }

    override fun stop() {
        authModule.authState.removeObserver(observer)
    }

    override fun getUserConfigAsync(onResult: (Result<UserConfig>) -> Unit) {
        // The fetch also publishes on success. A failure reaches only onResult and leaves the held
        // config in place, unlike load.
        EventsLoop.background.post { onResult(runCatching { fetch() }) }
    }

    private fun load() {
        // A failed load clears the config, so the public auth state becomes LoggedOut rather than
        // staying LoggingIn.
        runCatching { fetch() }.onFailure { publish(null) }
    }

    private fun fetch(): UserConfig {
        // A base ending in "/" is trimmed so the path is joined with one slash. first() throws
        // when the service has no URLs, which counts as a failed fetch.
        val base = torlatroService.getServiceUrls("API").getOrThrow().urls.first().url.trimEnd('/')
        // No Payment-scope token means the user is taken as logged out.
        val token = authModule.accessToken(Scope.Payment) ?: throw IOException("Not logged in")
        val request = Request.Builder()
            .url("$base/$USER_CONFIG_PATH")
            .header("Authorization", "Bearer $token")
            .post(appInfo.toClientInfo().toJson().toRequestBody("application/json".toMediaType()))
            .build()
        // execute blocks until the response arrives; use closes the response before the body is
        // parsed.
        val body = networkModule.client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("User config request failed: ${response.code}")
            response.body?.string() ?: throw IOException("Empty user config")
        }
        return parseUserConfig(body).also { publish(it) }
    }

    private fun publish(config: UserConfig?) {
        state.update { config }
        // A config yields LoggedIn with its user info; null yields LoggedOut.
        authState.postValue(config?.let { User.AuthState.LoggedIn(it.userInfo.toInfo()) } ?: User.AuthState.LoggedOut)
    }
}
