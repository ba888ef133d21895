package com.torlatro.sdk.core.auth

import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.Module
import okhttp3.OkHttpClient

/**
 * Auth of the token-provider path: the app hands the SDK its tokens through a [TokenProvider].
 */
internal interface AuthModule : Module, AuthStateProvider {

    fun hasValidTokens(scope: Scope): Boolean

    /**
     * An access token for [scope], asked from the token provider when the held one does not do;
     * null when the provider has none. Blocks while asking.
     */
    fun accessToken(scope: Scope, forceRefresh: Boolean = false): String?

    /**
     * Asks the provider for fresh tokens of every scope. The status is 0 when tokens came, -1
     * when none did.
     */
    suspend fun refresh(client: OkHttpClient, serviceProvider: ServiceProvider): Result<Int>

    /**
     * Forgets the held tokens.
     */
    fun logout()

    companion object {
        val TYPE = AuthModule::class.java
    }
}
