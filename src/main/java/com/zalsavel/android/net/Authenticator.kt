package com.zalsavel.android.net

/**
 * Answers a 401: the request to send instead, or null to give up.
 */
fun interface Authenticator {
    fun authenticate(response: Response<*>): Request?
}
