package com.torlatro.sdk.core.auth

import com.zalsavel.android.auth.dto.decodeAsJwtOrNull
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.extensions.safe
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 *
 * Data class holding the user tokens
 *
 * @param accessToken The token identifying the user, valid for expiresInSeconds seconds
 * @param refreshToken The token used to generate a new access token
 * @param expiresInSeconds The time to live of the access token, in seconds. It will be as well used to compute a time of expiration from the creation of this instance
 *
 */
@Serializable
public data class OAuthTokens(
    @SerialName("access_token") val accessToken: String?,
    @SerialName("refresh_token") val refreshToken: String?,
    @SerialName("expires_in") val expiresInSeconds: Long,
    internal val expires: Long = (System.currentTimeMillis() + 1000 * expiresInSeconds)
) : Loggable {

    /**
     * Scopes come from the access token decoded as a JWT; a null or undecodable token grants none,
     * so any non-empty scope request fails.
     */
    private val scopesGranted = accessToken?.decodeAsJwtOrNull()?.scopes ?: emptyList()

    /**
     * Goes negative once the token has expired.
     */
    internal val validTimeMillis: Long
        get() = expires - System.currentTimeMillis()

    internal fun isRefreshable(): Boolean {
        return refreshToken?.isNotBlank() == true
    }

    internal fun isValid(
        scopes: Array<String> = emptyArray(),
        ttl: Long = DEFAULT_MINIMUM_TOKEN_TTL
    ): Boolean {

        // With the default ttl of 30000 ms, a token with 20 s left is invalid.
        val valid = scopesGranted.containsAll(scopes.toList()) && validTimeMillis >= ttl
        debug("Valid ($valid): Granted $scopesGranted :: Requested ${scopes.joinToString(", ")}")

        return valid
    }

    override fun toString(): String =
        "OAuthTokens(accessToken: ${accessToken?.safe}, refreshToken: ${refreshToken?.safe}, expiresInSeconds: $expiresInSeconds)"

    internal companion object {

        /**
         * 30 seconds, in milliseconds.
         */
        const val DEFAULT_MINIMUM_TOKEN_TTL = 30000L
    }
}
