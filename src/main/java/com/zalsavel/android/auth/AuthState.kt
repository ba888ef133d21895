/*
 * Sign-in states that TorlatroAuth reports to its auth state listeners.
 */
package com.zalsavel.android.auth

enum class AuthState {
    INITIALIZING,
    LOGGED_OUT,
    LOGGING_OUT,
    LOGGING_IN,
    LOGGED_IN,
}
