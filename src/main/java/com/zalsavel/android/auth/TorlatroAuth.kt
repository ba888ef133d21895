/*
 * Holds one process-wide OAuth client. Its tokens, user config and auth state are shared between
 * the caller's thread, the browser redirect and a single daemon worker thread. A browser sign-in
 * goes through openBrowser, then handleRedirect, then signIn on the worker; a token sign-in goes
 * straight to signIn on the worker. signIn stores the tokens, loads the user config with them, and
 * only then reports LOGGED_IN. init must be called before instance is read, and each init replaces
 * the client.
 */
package com.zalsavel.android.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.zalsavel.android.auth.model.OAuthTokens
import com.zalsavel.android.auth.model.ServiceUrls
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.net.FormUrlEncodedBody
import com.zalsavel.android.net.HttpClient
import com.zalsavel.android.net.HttpMethod
import com.zalsavel.android.net.Request
import com.zalsavel.android.net.RequestBody
import com.zalsavel.android.net.ContentType
import com.torlatro.android.entities.UserConfig
import com.torlatro.sdk.core.user.shadow.USER_CONFIG_PATH
import com.torlatro.sdk.core.user.shadow.parseUserConfig
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

/**
 * The OAuth client the SDK signs in with (authorization code with PKCE, in the browser).
 *
 * A browser sign-in opens the backend's login page; the backend sends the browser back to the
 * redirect URL, which [OAuthRedirectActivity] hands to [handleRedirect]. The code is exchanged
 * for tokens at the OAuth service, then the user config is loaded from the API service. Tokens
 * are kept in the app's private preferences, so a sign-in outlives the process.
 */
class TorlatroAuth private constructor(private val configuration: Configuration) {

    /**
     * Made only through its Builder; build() requires context, app name, environment and redirect
     * URL, and creates a default HttpClient when none is set.
     */
    class Configuration private constructor(
        val context: Context,
        val appName: String,
        val backendEnvironment: BackendEnvironment,
        val redirectUrl: String,
        val httpClient: HttpClient,
    ) {
        class Builder {
            private var context: Context? = null
            private var appName: String? = null
            private var backendEnvironment: BackendEnvironment? = null
            private var redirectUrl: String? = null
            private var httpClient: HttpClient? = null

            fun setContext(context: Context) = apply { this.context = context }
            fun setAppName(name: String) = apply { appName = name }
            fun setBackendEnvironment(environment: BackendEnvironment) = apply { backendEnvironment = environment }
            fun setRedirectUrl(url: String) = apply { redirectUrl = url }
            fun setHttpClient(client: HttpClient) = apply { httpClient = client }

            fun build() = Configuration(
                requireNotNull(context) { "No context" },
                requireNotNull(appName) { "No app name" },
                requireNotNull(backendEnvironment) { "No backend environment" },
                requireNotNull(redirectUrl) { "No redirect URL" },
                httpClient ?: HttpClient.builder().build(),
            )
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    /**
     * The one browser sign-in waiting for its redirect. state must come back unchanged in the
     * redirect. codeVerifier is the PKCE secret whose hash went to the login page; it is sent with
     * the code to the token endpoint.
     */
    private class PendingLogin(
        val state: String,
        val codeVerifier: String,
        val onResult: (Result<Unit, Throwable>) -> Unit,
    )

    /**
     * Private preferences keep the tokens and the device UUID across process restarts.
     */
    private val prefs = configuration.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One daemon thread runs all background work here in submission order, so two sign-ins or
     * config loads queued on it never run at the same time.
     */
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "torlatro-auth").apply { isDaemon = true } }
    /**
     * Copy-on-write lists let listeners be added while a notification loops over them; a listener
     * added during a loop is not called by that loop.
     */
    private val authStateListeners = CopyOnWriteArrayList<(AuthState) -> Unit>()
    private val userConfigListeners = CopyOnWriteArrayList<(UserConfig?) -> Unit>()

    @Volatile
    private var pending: PendingLogin? = null

    /**
     * Read from preferences at construction, so a kept sign-in is active before any network call;
     * readTokens gives null when no refresh token is kept.
     */
    @Volatile
    private var tokens: OAuthTokens? = readTokens()

    @Volatile
    private var userConfig: UserConfig? = null

    /**
     * Starts as LOGGED_IN when tokens were kept, without checking whether they have expired.
     */
    @Volatile
    var authState: AuthState = if (tokens != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT
        private set

    /**
     * True whenever tokens are held, even when the access token has expired or is missing.
     */
    val isLoggedIn: Boolean
        get() = tokens != null

    /**
     * runCatching swallows any failure; the user config then stays null until getUserConfig loads
     * it.
     */
    init {
        // A kept sign-in loads its user config again.
        if (tokens != null) executor.execute { runCatching { loadUserConfig() } }
    }

    /**
     * The new listener is called at once with the current state, on the caller's thread; later
     * changes reach it on whichever thread calls setState.
     */
    fun registerAuthStateUpdateListener(listener: (AuthState) -> Unit) {
        authStateListeners += listener
        listener(authState)
    }

    /**
     * Called at once with the held config, which is null until a load succeeds.
     */
    fun registerUserConfigUpdateListener(listener: (UserConfig?) -> Unit) {
        userConfigListeners += listener
        listener(userConfig)
    }

    /**
     * The map is rebuilt on each call, so a changed services-base property takes effect; an
     * unknown name gives a Failure holding NoSuchElementException.
     */
    fun getServiceUrls(service: String): Result<ServiceUrls, Throwable> =
        configuration.backendEnvironment.serviceUrls()[service]?.let { Success(it) }
            ?: Failure(NoSuchElementException("No URLs for service $service"))

    /**
     * Opens the login page in the browser; [onResult] follows once the browser comes back.
     */
    fun login(spec: OAuthBrowserLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit) {
        // No prompt parameter is sent for a plain sign-in.
        openBrowser(spec.activity, spec.toolbarColor, spec.scopes, prompt = null, onResult = onResult)
    }

    /**
     * Signs in with a refresh token, off the caller's thread.
     */
    fun login(spec: TokenLoginSpec, onResult: (Result<Unit, Throwable>) -> Unit) {
        // LOGGING_IN is reported on the caller's thread before the worker starts; onResult later
        // runs on the worker thread.
        setState(AuthState.LOGGING_IN)
        executor.execute { onResult(signIn { refreshGrant(spec.refreshToken) }) }
    }

    /**
     * Asks the user to sign in again in the browser, granting [VerifySpec.scopes].
     */
    fun verify(spec: VerifySpec, onResult: (Result<Unit, Throwable>) -> Unit) {
        // A missing activity fails at once through onResult, on the caller's thread, without
        // touching state or a pending sign-in.
        val activity = spec.activity ?: return onResult(Failure(IllegalArgumentException("Verification needs an activity")))
        // The OpenID Connect prompt=login parameter asks the login page for a fresh sign-in, even
        // when a browser session exists.
        openBrowser(activity, spec.toolbarColor, spec.scopes, prompt = "login", onResult = onResult)
    }

    /**
     * Forgets the tokens and the user config.
     */
    fun logout(): Result<Unit, Throwable> {
        // Listeners see LOGGING_OUT, then LOGGED_OUT. Nothing is sent to the backend, and the
        // device UUID stays in preferences.
        setState(AuthState.LOGGING_OUT)
        tokens = null
        // apply() writes in the background; the null set above already makes isLoggedIn false.
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRATION).remove(KEY_SCOPES).apply()
        setUserConfig(null)
        setState(AuthState.LOGGED_OUT)
        return Success(Unit)
    }

    /**
     * Completes a browser sign-in from the redirect [uri]. False when no sign-in waits for it.
     */
    fun handleRedirect(uri: Uri): Boolean {
        // A redirect that arrives with no pending sign-in, or with a different state, is ignored,
        // and the pending sign-in keeps waiting.
        val login = pending ?: return false
        if (uri.getQueryParameter("state") != login.state) return false
        // Cleared before any outcome, so the same redirect delivered twice completes the sign-in
        // only once.
        pending = null
        val error = uri.getQueryParameter("error")
        val code = uri.getQueryParameter("code")
        // An error parameter wins over a code. The state then goes back according to the tokens
        // still held, e.g. a failed re-verify leaves a signed-in user LOGGED_IN.
        if (error != null || code == null) {
            setState(if (tokens != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
            login.onResult(Failure(AuthException(error ?: "No authorization code")))
            return true
        }
        // The code exchange needs the network, so it runs on the worker; true is returned before
        // it finishes, and onResult follows on that thread.
        executor.execute {
            login.onResult(signIn {
                tokenRequest(
                    "grant_type" to "authorization_code",
                    "code" to code,
                    "redirect_uri" to configuration.redirectUrl,
                    "client_id" to configuration.backendEnvironment.clientId,
                    "code_verifier" to login.codeVerifier,
                )
            })
        }
        return true
    }

    /**
     * False when signed out, when any asked scope is missing, or when the access token expires
     * within 30 seconds; an empty array checks only presence and expiry.
     */
    fun hasValidTokens(scopes: Array<out String>): Boolean = tokens?.isValidFor(scopes) == true

    /**
     * An access token granting [scopes]; refreshed first when it expires within 30 seconds or
     * when [forceRefresh]. Null when signed out. Blocks while refreshing.
     */
    fun getAccessToken(scopes: Array<out String>, forceRefresh: Boolean): String? {
        val held = tokens ?: return null
        // E.g. asking for [a] when the held tokens grant [a, b] and expire in 60 s returns the
        // held token; with 20 s left, a refresh runs instead.
        if (!forceRefresh && held.isValidFor(scopes)) return held.accessToken
        // With no refresh token kept, an expired or under-scoped token also gives null here.
        val refreshToken = held.refreshToken ?: return null
        val refreshed = try {
            refreshGrant(refreshToken)
        } catch (e: IOException) {
            return null
        }
        // Stored even when the new tokens lack the asked scopes; this caller then gets null, while
        // later calls see the refreshed tokens.
        store(refreshed)
        return refreshed.accessToken?.takeIf { refreshed.isValidFor(scopes) }
    }

    /**
     * The user config, loaded when none is held yet. Blocks while loading.
     */
    fun getUserConfig(): Result<UserConfig, Throwable> =
        userConfig?.let { Success(it) } ?: try {
            // A held config returns without a network call; otherwise it loads on the caller's
            // thread and is kept. Only IOExceptions, AuthException included, become a Failure;
            // other exceptions propagate.
            Success(loadUserConfig())
        } catch (e: IOException) {
            Failure(e)
        }

    fun getUserConfigAsync(onResult: (Result<UserConfig, Throwable>) -> Unit) {
        // onResult runs on the worker thread, after any work queued before it.
        executor.execute { onResult(getUserConfig()) }
    }

    private fun openBrowser(
        activity: android.app.Activity,
        toolbarColor: Int?,
        scopes: List<String>,
        prompt: String?,
        onResult: (Result<Unit, Throwable>) -> Unit,
    ) {
        // Checked first, so a missing login service fails without replacing a pending sign-in.
        val loginWeb = getServiceUrls(SERVICE_LOGIN_WEB)
        if (loginWeb !is Success) return onResult(Failure((loginWeb as Failure).error))
        // New for each sign-in: 32 random bytes each, encoded as URL-safe Base64 without padding,
        // which gives 43 characters.
        val verifier = randomToken()
        val state = randomToken()
        // Only one browser sign-in waits at a time; an older one is failed through its own
        // callback, so its caller is not left waiting.
        pending?.onResult?.invoke(Failure(AuthException("Replaced by a new sign-in")))
        pending = PendingLogin(state, verifier, onResult)
        setState(AuthState.LOGGING_IN)
        // Built on the login service's first URL with "authorize" resolved against it; scopes are
        // joined by spaces, and the S256 challenge is the hash of the verifier kept in pending.
        val uri = Uri.parse(loginWeb.value.urls.first().resolve("authorize").url).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", configuration.backendEnvironment.clientId)
            .appendQueryParameter("redirect_uri", configuration.redirectUrl)
            .appendQueryParameter("scope", scopes.joinToString(" "))
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge(verifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { prompt?.let { appendQueryParameter("prompt", it) } }
            .build()
        val intent = Intent(Intent.ACTION_VIEW, uri)
            // Asks a Custom Tabs browser for a toolbar in the given colour.
            .putExtra(EXTRA_CUSTOM_TABS_SESSION, null as Bundle?)
            .apply { toolbarColor?.let { putExtra(EXTRA_CUSTOM_TABS_TOOLBAR_COLOR, it) } }
        // The outcome does not return here; it arrives later through OAuthRedirectActivity and
        // handleRedirect.
        activity.startActivity(intent)
    }

    /**
     * Every caller here runs it on the worker. Tokens are stored before the config load, because
     * loadUserConfig reads the access token through getAccessToken. If only the config load fails,
     * the new tokens stay held, so the state becomes LOGGED_IN while the result is a Failure.
     */
    private fun signIn(obtain: () -> OAuthTokens): Result<Unit, Throwable> = try {
        store(obtain())
        loadUserConfig()
        setState(AuthState.LOGGED_IN)
        Success(Unit)
    } catch (e: IOException) {
        setState(if (tokens != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT)
        Failure(e)
    }

    /**
     * A refresh-token grant; when the response carries no new refresh token, tokenRequest keeps
     * the old one.
     */
    @Throws(IOException::class)
    private fun refreshGrant(refreshToken: String): OAuthTokens = tokenRequest(
        "grant_type" to "refresh_token",
        "refresh_token" to refreshToken,
        "client_id" to configuration.backendEnvironment.clientId,
    )

    /**
     * Posts the form fields to the OAuth service's token URL. A non-success HTTP code, an empty
     * body and malformed JSON all become AuthException, so callers only catch IOException.
     */
    @Throws(IOException::class)
    private fun tokenRequest(vararg fields: Pair<String, String>): OAuthTokens {
        val oauth = getServiceUrls(SERVICE_OAUTH2)
        if (oauth !is Success) throw IOException("No OAuth service", (oauth as Failure).error)
        val body = FormUrlEncodedBody.Builder().apply {
            fields.forEach { (key, value) -> field { name = key; this.value = value } }
        }.build()
        val request = Request.Builder()
            .url(oauth.value.urls.first().resolve("token"))
            .method(HttpMethod.POST, body)
            .build()
        val response = configuration.httpClient.executeRequest(request)
        if (!response.isSuccessful) throw AuthException("Token request failed: ${response.code} ${response.errorBody}")
        return try {
            val json = JSONObject(response.body ?: throw AuthException("Empty token response"))
            val accessToken = json.getString("access_token")
            // expires_in is in seconds, e.g. 3600 gives an expiry of now plus 3 600 000 ms. Scopes
            // come from the access token's JWT claims when it decodes as one; otherwise the list
            // is empty, and any scoped isValidFor check fails.
            OAuthTokens(
                accessToken = accessToken,
                refreshToken = json.optString("refresh_token", null) ?: tokens?.refreshToken,
                expirationDate = Date(System.currentTimeMillis() + json.getLong("expires_in") * 1000),
                scopes = accessToken.decodeAsJwtOrNull()?.scopes.orEmpty(),
            )
        } catch (e: JSONException) {
            throw AuthException("Malformed token response", e)
        }
    }

    @Throws(IOException::class)
    private fun loadUserConfig(): UserConfig {
        val api = getServiceUrls(SERVICE_API)
        if (api !is Success) throw IOException("No API service", (api as Failure).error)
        // An empty scope list asks only for an unexpired access token, which is refreshed first if
        // needed.
        val accessToken = getAccessToken(emptyArray<String>(), false) ?: throw AuthException("Not signed in")
        val json = clientInfo().toJson().toByteArray()
        val request = Request.Builder()
            .url(api.value.urls.first().resolve(USER_CONFIG_PATH))
            .method(HttpMethod.POST, object : RequestBody {
                override val inputStream = ByteArrayInputStream(json)
                override val contentType = ContentType.APPLICATION_JSON
                override val contentLength = json.size.toLong()
            })
            .header("Authorization", "Bearer $accessToken")
            .build()
        val response = configuration.httpClient.executeRequest(request)
        if (!response.isSuccessful) throw AuthException("User config request failed: ${response.code}")
        // Storing the parsed config also notifies the user config listeners, on this thread.
        return parseUserConfig(response.body ?: throw AuthException("Empty user config")).also { setUserConfig(it) }
    }

    private fun clientInfo(): ClientInfo {
        val context = configuration.context
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Made once and kept in preferences, so the backend sees the same id for this install;
        // logout does not remove it.
        val deviceUuid = prefs.getString(KEY_DEVICE_UUID, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_UUID, it).apply() }
        // versionCode is deprecated on newer API levels, hence the suppression; a null release or
        // version name is sent as an empty string.
        @Suppress("DEPRECATION")
        return ClientInfo(
            deviceName = Build.DEVICE,
            deviceModel = Build.MODEL,
            platform = "ANDROID",
            deviceLocale = Locale.getDefault().toString(),
            platformVersion = Build.VERSION.RELEASE ?: "",
            appBuild = packageInfo.versionCode.toString(),
            appVersion = packageInfo.versionName ?: "",
            appName = configuration.appName,
            deviceUuid = deviceUuid,
        )
    }

    /**
     * Memory is updated before disk, and apply() writes in the background. A null token is written
     * as null, which removes its key, so a sign-in without a refresh token is not restored after a
     * restart.
     */
    private fun store(newTokens: OAuthTokens) {
        tokens = newTokens
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, newTokens.accessToken)
            .putString(KEY_REFRESH_TOKEN, newTokens.refreshToken)
            .putLong(KEY_EXPIRATION, newTokens.expirationDate.time)
            .putString(KEY_SCOPES, newTokens.scopes.joinToString(" "))
            .apply()
    }

    /**
     * A kept sign-in needs a refresh token, but the access token may be absent. A missing expiry
     * reads as 0, which is long past, so the first getAccessToken refreshes.
     */
    private fun readTokens(): OAuthTokens? {
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return null
        return OAuthTokens(
            accessToken = prefs.getString(KEY_ACCESS_TOKEN, null),
            refreshToken = refreshToken,
            expirationDate = Date(prefs.getLong(KEY_EXPIRATION, 0L)),
            scopes = prefs.getString(KEY_SCOPES, "").orEmpty().split(' ').filter { it.isNotEmpty() },
        )
    }

    /**
     * A repeated state is not announced again; listeners run on the calling thread, inside this
     * call.
     */
    private fun setState(state: AuthState) {
        if (authState == state) return
        authState = state
        authStateListeners.forEach { it(state) }
    }

    /**
     * Unlike setState, every call notifies, even when the config is unchanged or stays null.
     */
    private fun setUserConfig(config: UserConfig?) {
        userConfig = config
        userConfigListeners.forEach { it(config) }
    }

    /**
     * MINIMUM_TOKEN_TTL is 30 000 ms: a token expiring in 29 s already counts as invalid, while
     * one expiring in exactly 30 s still counts as valid.
     */
    private fun OAuthTokens.isValidFor(scopes: Array<out String>): Boolean =
        accessToken != null && this.scopes.containsAll(scopes.toList()) &&
            expirationDate.time - System.currentTimeMillis() >= MINIMUM_TOKEN_TTL

    private fun randomToken(): String {
        val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * The PKCE S256 challenge is the SHA-256 of the verifier's ASCII bytes, encoded as URL-safe
     * Base64 without padding; the 32 digest bytes give 43 characters.
     */
    private fun challenge(verifier: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * An IOException subtype, so every auth failure goes through the same catch blocks as network
     * errors.
     */
    class AuthException(message: String, cause: Throwable? = null) : IOException(message, cause)

    companion object {
        private const val PREFS_NAME = "zalsavel-auth"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRATION = "expiration"
        private const val KEY_SCOPES = "scopes"
        private const val KEY_DEVICE_UUID = "device_uuid"
        private const val SERVICE_LOGIN_WEB = "LOGIN_WEB"
        private const val SERVICE_OAUTH2 = "OAUTH2_SERVICE"
        private const val SERVICE_API = "API"
        private const val MINIMUM_TOKEN_TTL = 30_000L
        private const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
        private const val EXTRA_CUSTOM_TABS_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR"

        /**
         * Volatile, so a client set by init on one thread is seen by instance reads on other
         * threads.
         */
        @Volatile
        private var current: TorlatroAuth? = null

        /**
         * Throws IllegalStateException before [init].
         */
        @JvmStatic
        val instance: TorlatroAuth
            get() = current ?: throw IllegalStateException("TorlatroAuth.init has not been called")

        @JvmStatic
        fun init(configuration: Configuration) {
            // Each call makes a new client and replaces the old one; listeners and any pending
            // sign-in of the old client are not carried over.
            current = TorlatroAuth(configuration)
        }
    }
}
