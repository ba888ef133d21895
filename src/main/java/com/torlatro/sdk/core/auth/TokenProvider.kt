package com.torlatro.sdk.core.auth

/**
 * A provider that is able to provide access- and refresh-tokens for the requested scopes
 */
sealed interface TokenProvider
