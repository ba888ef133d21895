/*
 * Merchant session states; the logged-in state carries optional user and organization ids.
 */
package com.torlatro.sdk.core.auth

sealed class Merchant {
    object LoggedOut : Merchant()
    object Initializing : Merchant()
    data class LoggedIn(val userId: String?, val organizationId: String?) : Merchant()
}
