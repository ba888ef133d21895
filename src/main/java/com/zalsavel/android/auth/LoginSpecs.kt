/*
 * Immutable specs for the sign-in calls of the auth client, each made through a Builder because
 * the constructors are private. Builders collect values in mutable fields, and their setters
 * return the builder, so calls chain. build() passes scopes through distinct, so a scope added
 * twice appears once, in first-seen order. A required value that was never set makes build() throw
 * IllegalArgumentException through requireNotNull.
 */
package com.zalsavel.android.auth

import android.app.Activity

/**
 * A sign-in in the browser, from [activity], asking for [scopes].
 */
class OAuthBrowserLoginSpec private constructor(
    val activity: Activity,
    val toolbarColor: Int?,
    val scopes: List<String>,
) {
    class Builder {
        private var activity: Activity? = null
        private var toolbarColor: Int? = null
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity) = apply { this.activity = activity }
        fun setToolbarColor(color: Int) = apply { toolbarColor = color }
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        /**
         * Throws when setActivity was never called; toolbarColor may stay null.
         */
        fun build() = OAuthBrowserLoginSpec(requireNotNull(activity) { "No activity" }, toolbarColor, scopes.distinct())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * A sign-in with a refresh token the app already has.
 */
class TokenLoginSpec private constructor(val refreshToken: String) {
    class Builder {
        private var refreshToken: String? = null

        fun setRefreshToken(token: String) = apply { refreshToken = token }

        /**
         * Throws when no refresh token was set.
         */
        fun build() = TokenLoginSpec(requireNotNull(refreshToken) { "No refresh token" })
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

/**
 * The signed-in user confirms the sign-in again in the browser, granting [scopes].
 */
class VerifySpec private constructor(
    val activity: Activity?,
    val toolbarColor: Int?,
    val scopes: List<String>,
) {
    class Builder {
        private var activity: Activity? = null
        private var toolbarColor: Int? = null
        private val scopes = mutableListOf<String>()

        fun setActivity(activity: Activity?) = apply { this.activity = activity }
        fun setToolbarColor(color: Int) = apply { toolbarColor = color }
        fun addScopes(vararg scopes: String) = apply { this.scopes += scopes }

        /**
         * Unlike the browser login, the activity may be null here; verify then fails through its
         * callback instead of throwing.
         */
        fun build() = VerifySpec(activity, toolbarColor, scopes.distinct())
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
