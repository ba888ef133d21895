/*
 * Holds OAuth tokens fetched from the app's token provider and mirrors each fetch in an auth state
 * that observers can follow. accessToken returns the held token when it is valid for the OAuth
 * scopes of the given Scope, and otherwise blocks in provide; refresh asks for the scopes of every
 * Scope at once. Tokens are written only by provide and logout, and provide moves the state to
 * LOGGING_IN and then to LOGGED_IN or LOGGED_OUT.
 */
package com.torlatro.sdk.core.auth

import android.content.Context
import com.zalsavel.android.auth.AuthState
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.commons.state.MutableState
import com.torlatro.sdk.commons.state.State
import com.torlatro.sdk.core.TorlatroScope
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.loggable
import com.torlatro.sdk.core.log.warn
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient

internal class AuthModuleImpl(
    private val context: Context,
    private val clientId: String,
    private val tokenProvider: TokenProvider,
    private val scopeProvider: ScopeProvider,
) : AuthModule, Loggable by loggable("AuthModule") {

    private val tokens = MutableStateFlow<OAuthTokens?>(null)

    /**
     * The tokens held now; null before the provider gave any, and after logout.
     */
    val authFlow: StateFlow<OAuthTokens?> get() = tokens

    private val state = MutableState.create(AuthState.INITIALIZING)

    override val authState: State<AuthState> get() = state

    /**
     * Union of the OAuth scopes of every Scope value, in first-seen order; for example ["a","b"]
     * and ["b","c"] give ["a","b","c"].
     */
    private val allScopes: Array<String>
        get() = Scope.values().flatMap { scopeProvider(it).toList() }.distinct().toTypedArray()

    override fun hasValidTokens(scope: Scope): Boolean =
        tokens.value?.isValid(scopeProvider(scope).map { it }.toTypedArray()) == true

    override fun accessToken(scope: Scope, forceRefresh: Boolean): String? {
        val scopes = scopeProvider(scope).map { it }.toTypedArray()
        val held = tokens.value
        // forceRefresh skips the held tokens even when they are still valid.
        if (!forceRefresh && held?.isValid(scopes) == true) return held.accessToken
        // runBlocking holds the calling thread until the provider answers.
        return runBlocking { provide(scopes) }?.accessToken
    }

    /**
     * A provider exception becomes a failed Result; 0 means usable tokens came, -1 means none did.
     */
    override suspend fun refresh(client: OkHttpClient, serviceProvider: ServiceProvider): Result<Int> =
        runCatching { if (provide(allScopes) != null) 0 else -1 }

    override fun logout() {
        tokens.value = null
        state.update { AuthState.LOGGED_OUT }
    }

    /**
     * Starts the first refresh, so that the services and user config can load once tokens come.
     */
    fun initialRefreshers(client: OkHttpClient, service: TorlatroService) {
        // Returns at once, because the fetch runs on the SDK scope; a failure is only logged.
        TorlatroScope.sdk.launch {
            refresh(client, service).onFailure { warn("Initial refresh failed", it) }
        }
    }

    private suspend fun provide(scopes: Array<String>): OAuthTokens? {
        // A session that is already logged in stays LOGGED_IN while re-fetching, so observers see
        // no logging-in step.
        state.update { if (it == AuthState.LOGGED_IN) it else AuthState.LOGGING_IN }
        // The callback form is turned into a suspension that resumes with whatever the callback
        // delivers.
        val provided = when (tokenProvider) {
            is TokenProviderSuspending -> tokenProvider.provideTokens(scopes)
            is TokenProviderAsync -> suspendCancellableCoroutine { continuation ->
                tokenProvider.provideTokens(scopes) { continuation.resume(it) }
            }
        }
        // Tokens without an access token count as none.
        val usable = provided?.takeIf { it.accessToken != null }
        // A fetch that yields nothing clears tokens held before.
        tokens.value = usable
        state.update { if (usable != null) AuthState.LOGGED_IN else AuthState.LOGGED_OUT }
        return usable
    }
}
